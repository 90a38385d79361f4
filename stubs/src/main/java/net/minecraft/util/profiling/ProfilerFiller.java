// Stand-in for Minecraft 1.20.1 net.minecraft.util.profiling.ProfilerFiller (the mod only receives it).
package net.minecraft.util.profiling;

public interface ProfilerFiller {
}
