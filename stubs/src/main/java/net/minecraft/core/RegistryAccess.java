// Stand-in for Minecraft 1.20.1 net.minecraft.core.RegistryAccess (only the members the mod calls).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess {
    // The mod only hands the result on to StructureTemplate.load, which looks blocks up in ForgeRegistries.
    default <T> HolderGetter<T> m_255025_(ResourceKey<? extends Registry<? extends T>> registry) {
        return new HolderGetter<T>() {
        };
    }
}
