/*
 * Determines and persists the x and z column that poolrooms generation treats as its grid origin,
 * and resets the exit plan when that origin moves.
 */
package com.beltelin.roomgen.compat;

import com.beltelin.roomgen.placement.PlacedRoomRegistry;
import com.beltelin.roomgen.placement.RoomGridMath;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** Resolves the Poolrooms generation grid origin. */
public final class PoolroomsSpawn {

    private PoolroomsSpawn() {}

    /**
     * Uses the stored origin when one exists. Otherwise it takes the first registered room in this
     * dimension whose canonical name is starting_pool, and failing that the world centre on both
     * axes. The choice is stored, so later calls return it from the state with y 0.
     */
    public static BlockPos resolveGridOrigin(ServerLevel level) {
        PoolroomsGenState state = PoolroomsGenState.get(level);
        if (state.hasSpawnOrigin()) {
            return state.spawnGridAnchor();
        }

        ResourceKey<Level> dimension = level.m_46472_();
        int yBottom = DimensionProfileRegistry.get(dimension.m_135782_())
                .map(DimensionProfile::yBottom)
                .orElse(0);

        for (PlacedRoomRegistry.Entry entry : PlacedRoomRegistry.INSTANCE.allInDimension(dimension)) {
            if ("starting_pool".equals(PlacedRoomRegistry.canonicalRoomName(entry.roomName()))) {
                BlockPos anchor = new BlockPos(entry.anchor().m_123341_(), yBottom, entry.anchor().m_123343_());
                state.setSpawnOrigin(anchor);
                return anchor;
            }
        }

        int center = RoomGridMath.getWorldCenter("backrooms:poolrooms");
        BlockPos fallback = new BlockPos(center, yBottom, center);
        state.setSpawnOrigin(fallback);
        return fallback;
    }

    /**
     * Ignored outside the poolrooms dimension. If this moves an origin that was already set, the
     * planned anchors are cleared so that ensurePlanned starts from an empty plan.
     */
    public static void onStartingPoolPlaced(ServerLevel level, BlockPos anchor, int yBottom) {
        if (!"backrooms:poolrooms".equals(level.m_46472_().m_135782_().toString())) {
            return;
        }
        BlockPos gridAnchor = new BlockPos(anchor.m_123341_(), yBottom, anchor.m_123343_());
        PoolroomsGenState state = PoolroomsGenState.get(level);
        boolean originChanged = state.setSpawnOrigin(gridAnchor);
        if (originChanged) {
            state.clearPlannedAnchors();
        }
        PoolExitPlanner.ensurePlanned(level);
    }
}
