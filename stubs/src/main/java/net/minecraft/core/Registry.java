// Stand-in for Minecraft 1.20.1 net.minecraft.core.Registry (used only as a type argument by the mod).
package net.minecraft.core;

public interface Registry<T> {
}
