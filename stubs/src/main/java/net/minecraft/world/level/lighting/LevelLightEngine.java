// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.lighting.LevelLightEngine (only the members the mod calls).
package net.minecraft.world.level.lighting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

/** No light is computed: the engine keeps the queue of light work it was asked for. */
public class LevelLightEngine {
    private final List<BlockPos> queued = new ArrayList<>();

    /** Host side. */
    public LevelLightEngine() {
    }

    public void m_75834_(BlockPos pos, boolean isEmpty) {
        queued.add(pos);
    }

    public void m_7174_(BlockPos pos) {
        queued.add(pos);
    }

    /** Host side: every position light work was queued for, in order. */
    public List<BlockPos> queued() {
        return queued;
    }
}
