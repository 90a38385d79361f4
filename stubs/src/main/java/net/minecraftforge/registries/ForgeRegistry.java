// Stand-in for Forge 47 net.minecraftforge.registries.ForgeRegistry (the map behind an IForgeRegistry; host-side class).
package net.minecraftforge.registries;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceLocation name; // e.g. minecraft:block
    private final Map<ResourceLocation, V> byKey = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> keyOf = new IdentityHashMap<>();

    public ForgeRegistry(ResourceLocation name) {
        this.name = name;
    }

    @Override
    public synchronized V getValue(ResourceLocation key) {
        return byKey.get(key);
    }

    @Override
    public synchronized ResourceLocation getKey(V value) {
        return keyOf.get(value);
    }

    @Override
    public synchronized boolean containsKey(ResourceLocation key) {
        return byKey.containsKey(key);
    }

    @Override
    public String toString() {
        return "ForgeRegistry[" + name + "]";
    }

    // An id registered again takes the new value (a second load in one JVM registers the same ids).
    @Override
    public synchronized void register(ResourceLocation key, V value) {
        V old = byKey.put(key, value);
        if (old != null) {
            keyOf.remove(old);
        }
        keyOf.put(value, key);
    }
}
