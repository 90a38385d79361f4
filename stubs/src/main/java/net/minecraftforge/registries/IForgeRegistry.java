// Stand-in for Forge 47 net.minecraftforge.registries.IForgeRegistry (entries by id).
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> {
    V getValue(ResourceLocation key);

    ResourceLocation getKey(V value);

    boolean containsKey(ResourceLocation key);

    // Host-side: adds an entry (the vanilla blocks, DeferredRegister entries, the pack's kubejs blocks).
    void register(ResourceLocation key, V value);
}
