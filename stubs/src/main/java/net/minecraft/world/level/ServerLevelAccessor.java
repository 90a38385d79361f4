// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.ServerLevelAccessor (only the members the mod calls).
package net.minecraft.world.level;

public interface ServerLevelAccessor extends LevelAccessor {
}
