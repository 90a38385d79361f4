/*
 * Measures how close the players in a level are to a room anchor. Distances are taken to the
 * centre of the anchor block and kept squared throughout.
 */
package com.beltelin.roomgen.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** Player-proximity gating for expensive roomgen work. */
public final class PlayerProximity {

    /** Overworld anchor used as fallback when no players are in the level. */
    private static final BlockPos OVERWORLD_BACKROOMS_ANCHOR = new BlockPos(-1000, 48, -1000);

    private PlayerProximity() {}

    public static boolean anyPlayerWithin(ServerLevel level, BlockPos anchor, double radius) {
        // Comparing squared distances avoids a square root; a radius of 8 becomes 64.
        double radiusSq = radius * radius;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20275_(
                    anchor.m_123341_() + 0.5,
                    anchor.m_123342_() + 0.5,
                    anchor.m_123343_() + 0.5) <= radiusSq) {
                return true;
            }
        }
        return false;
    }

    public static double nearestPlayerDistanceSq(ServerLevel level, BlockPos anchor) {
        // With no players, the overworld measures from a fixed anchor instead; a room anchor 46
        // blocks east of it gives 2116. Other levels return 0, the closest possible value.
        if (level.m_6907_().isEmpty()) {
            if (level.m_46472_() == Level.f_46428_) {
                return OVERWORLD_BACKROOMS_ANCHOR.m_123331_(anchor);
            }
            return 0.0;
        }
        double best = Double.MAX_VALUE;
        for (ServerPlayer player : level.m_6907_()) {
            double dist = player.m_20275_(
                    anchor.m_123341_() + 0.5,
                    anchor.m_123342_() + 0.5,
                    anchor.m_123343_() + 0.5);
            if (dist < best) {
                best = dist;
            }
        }
        return best;
    }
}
