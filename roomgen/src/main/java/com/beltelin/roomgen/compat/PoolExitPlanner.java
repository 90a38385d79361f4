/*
 * Lays out fixed pool_exit anchor nodes around the spawn grid origin and stores them in
 * PoolroomsGenState, which PoolExitPicker then reads per node. ensurePlanned runs only when tuning
 * and pre-planning are both on. It keeps an existing plan only if a spawn origin is also stored;
 * otherwise it clears the anchors and rebuilds. A rebuild first adopts already placed exits as
 * anchors, then walks the four shuffled axes outward until the cap is reached. All anchors share
 * the dimension profile's bottom Y.
 */
package com.beltelin.roomgen.compat;

import com.beltelin.roomgen.config.RoomgenConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the poolrooms exit plan from the spawn grid origin: anchors along the four cardinal
 * axes in a seeded random order, starting at the force distance and stepping by the configured
 * spacing, up to the planned exit cap.
 */
public final class PoolExitPlanner {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final int GRID = 46;

    /** Unit steps along the four cardinal axes. */
    private static final int[][] CARDINALS = {
            {0, -1}, // north (-Z)
            {0, 1}, // south (+Z)
            {1, 0}, // east (+X)
            {-1, 0} // west (-X)
    };

    private PoolExitPlanner() {
    }

    public static void ensurePlanned(ServerLevel level) {
        if (!RoomgenConfig.POOL_EXIT_TUNING.get() || !RoomgenConfig.POOL_EXIT_PRE_PLAN.get()) {
            return;
        }
        PoolroomsGenState state = PoolroomsGenState.get(level);
        var origin = PoolroomsSpawn.resolveGridOrigin(level);
        // Falls back to a bottom Y of 48 when no dimension profile is registered for this level.
        int yBottom = DimensionProfileRegistry.get(level.m_46472_().m_135782_())
                .map(DimensionProfile::yBottom)
                .orElse(48);

        // A plan with no stored spawn origin is treated as stale and rebuilt.
        if (state.hasExitPlan() && state.hasSpawnOrigin()) {
            return;
        }
        if (state.hasExitPlan()) {
            state.clearPlannedAnchors();
        }
        // Placed exits are adopted before planning, so new anchors must keep spacing from them and
        // count toward the cap. Their Y is flattened to yBottom.
        adoptExistingPlacedExits(state, yBottom);
        buildPlan(level, state, origin, yBottom);
        state.m_77762_();

        LOGGER.info("[roomgen] poolrooms exit plan: {} anchor(s) from spawn {}, {} (seed {})",
                state.plannedExitCount(), origin.m_123341_(), origin.m_123343_(), level.m_7328_());
    }

    private static void adoptExistingPlacedExits(PoolroomsGenState state, int yBottom) {
        for (var placed : state.allPlacedExits()) {
            state.addPlannedAnchor(new BlockPos(placed.m_123341_(), yBottom, placed.m_123343_()));
        }
    }

    private static void buildPlan(ServerLevel level, PoolroomsGenState state, BlockPos origin,
            int yBottom) {
        int spacing = RoomgenConfig.POOL_EXIT_SPACING_ROOMS.get();
        int forceRooms = RoomgenConfig.POOL_EXIT_FORCE_ROOMS.get();
        int maxCount = plannedExitCap();
        // For example, with forceRooms 10, spacing 5 and 3 rings, journeyMax is 25. Each axis then
        // tries 10, 15, 20 and 25 rooms out, which is 460 to 1150 blocks from the origin.
        int journeyMax = forceRooms + spacing * RoomgenConfig.POOL_EXIT_PLAN_RINGS.get();

        int originX = origin.m_123341_();
        int originZ = origin.m_123343_();
        // The seed mixes the world seed, the dimension id's hash and the origin coordinates. The
        // same world and origin therefore always give the same axis order.
        RandomSource rng = RandomSource.m_216335_(
                level.m_7328_() ^ PoolExitPicker.POOLROOMS_DIMENSION.hashCode() ^ originX ^ originZ);
        // Fisher-Yates shuffle of the axis order
        List<Integer> order = new ArrayList<>(List.of(0, 1, 2, 3));
        for (int i = order.size() - 1; i > 0; i--) {
            int j = rng.m_188503_(i + 1);
            int tmp = order.get(i);
            order.set(i, order.get(j));
            order.set(j, tmp);
        }

        for (int axisIdx : order) {
            if (state.plannedExitCount() >= maxCount) {
                break;
            }
            int[] dir = CARDINALS[axisIdx];
            // The cap is rechecked on every step, so one axis can use up the whole budget before
            // the next is tried.
            for (int rooms = forceRooms; rooms <= journeyMax && state.plannedExitCount() < maxCount; rooms += spacing) {
                int nodeX = originX + dir[0] * rooms * GRID;
                int nodeZ = originZ + dir[1] * rooms * GRID;
                // This can only trigger when forceRooms is 0, where the first step lands on the
                // origin node.
                if (nodeX == originX && nodeZ == originZ) {
                    continue;
                }
                if (state.isPlannedExitNode(nodeX, nodeZ)) {
                    continue;
                }
                if (!state.isFarEnoughFromPlanned(nodeX, nodeZ, spacing)) {
                    continue;
                }
                state.addPlannedAnchor(new BlockPos(nodeX, yBottom, nodeZ));
            }
        }

        // The fallback places one anchor at forceRooms on the first shuffled axis, without spacing
        // or duplicate checks.
        if (state.plannedExitCount() == 0) {
            // Never leave the plan without an exit.
            int[] fallback = CARDINALS[order.get(0)];
            int nodeX = originX + fallback[0] * forceRooms * GRID;
            int nodeZ = originZ + fallback[1] * forceRooms * GRID;
            state.addPlannedAnchor(new BlockPos(nodeX, yBottom, nodeZ));
        }
    }

    private static int plannedExitCap() {
        int cfg = RoomgenConfig.POOL_EXIT_MAX_COUNT.get();
        // 0 = unlimited; the plan then uses the configured default count.
        return cfg > 0 ? cfg : RoomgenConfig.POOL_EXIT_PLAN_DEFAULT_COUNT.get();
    }
}
