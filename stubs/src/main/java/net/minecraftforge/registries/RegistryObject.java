// Stand-in for Forge 47 net.minecraftforge.registries.RegistryObject (a DeferredRegister entry, filled at registration).
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private volatile T value;

    RegistryObject(ResourceLocation id) {
        this.id = id;
    }

    // Host-side.
    public ResourceLocation getId() {
        return id;
    }

    // Host-side: the registered value; throws before the loader ran registration.
    @Override
    public T get() {
        T v = value;
        if (v == null) {
            throw new NullPointerException("Registry Object not present: " + id);
        }
        return v;
    }

    void fill(T value) {
        this.value = value;
    }
}
