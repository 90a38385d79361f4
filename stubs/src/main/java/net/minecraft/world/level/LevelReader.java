// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.LevelReader (only the members the mod calls).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface LevelReader {
    BlockEntity m_7702_(BlockPos pos);

    boolean m_7232_(int chunkX, int chunkZ);

    default boolean m_46805_(BlockPos pos) {
        return m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }
}
