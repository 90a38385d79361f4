// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.lighting.LevelLightEngine (only the members the mod calls).
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

/** No light is computed, and the light work asked for is not kept. */
public class LevelLightEngine {
    /** Host side. */
    public LevelLightEngine() {
    }

    public void m_75834_(BlockPos pos, boolean isEmpty) {
    }

    public void m_7174_(BlockPos pos) {
    }
}
