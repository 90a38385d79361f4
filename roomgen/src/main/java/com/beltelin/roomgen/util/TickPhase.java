package com.beltelin.roomgen.util;

import net.minecraft.core.BlockPos;

/**
 * Helpers for spreading periodic server work across different ticks.
 */
public final class TickPhase {

    /** Global phase offset for roomgen. */
    public static final int ROOMGEN_GLOBAL_OFFSET = 7;

    private TickPhase() {}

    public static boolean isIntervalTick(long gameTick, int interval, int phaseOffset) {
        // A non-positive interval never fires.
        if (interval <= 0) {
            return false;
        }
        // floorMod keeps the phase non-negative, so a tick with offset 7 and interval 20 fires at
        // tick 13, since 20 mod 20 is 0.
        return Math.floorMod(gameTick + phaseOffset, interval) == 0;
    }

    /** Stable deterministic phase from world coordinates (no RAM state). */
    public static int offsetForBlock(int x, int z, int interval) {
        if (interval <= 0) {
            return 0;
        }
        // Negative coordinates still give 0..interval-1; for example x=-3, z=1 with interval 4
        // gives 2.
        return Math.floorMod(x + z, interval);
    }

    public static int offsetForBlock(BlockPos pos, int interval) {
        return offsetForBlock(pos.m_123341_(), pos.m_123343_(), interval);
    }

    public static boolean isIntervalTickForBlock(long gameTick, BlockPos pos, int interval) {
        return isIntervalTick(gameTick, interval, offsetForBlock(pos, interval));
    }
}
