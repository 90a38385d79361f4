/*
 * Chooses the room name for each poolrooms grid node and decides which nodes become pool_exit.
 * Outside the poolrooms, or with tuning off, every node gets a filtered pick from the caller's
 * base picker. With pre-planning on, exits appear only on anchors stored by PoolExitPlanner in
 * PoolroomsGenState. Otherwise the legacy path rolls the RandomSource per node, using grid
 * distance from the spawn origin and the exits already recorded in that state.
 */
package com.beltelin.roomgen.compat;

import com.beltelin.roomgen.config.RoomgenConfig;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

/**
 * Picks the room for a poolrooms grid node, placing {@code pool_exit} either at pre-planned
 * anchors or, without a pre-plan, by distance-based random rolls.
 */
public final class PoolExitPicker {
    public static final String POOLROOMS_DIMENSION = "backrooms:poolrooms";
    public static final String POOL_EXIT_ROOM = "pool_exit";
    /** Room only allowed on the spawn node. */
    public static final String STARTING_POOL_ROOM = "starting_pool";

    /**
     * Node spacing in blocks, used only by the deprecated world-origin distance; PoolExitPlanner
     * uses the same value.
     */
    private static final int GRID = 46;
    private static final int MAX_REROLLS = 8;

    private PoolExitPicker() {
    }

    /**
     * Both conditions must hold: the dimension id must match exactly and the tuning config flag
     * must be on.
     */
    public static boolean appliesTo(String dimensionId) {
        return POOLROOMS_DIMENSION.equals(dimensionId) && RoomgenConfig.POOL_EXIT_TUNING.get();
    }

    /**
     * @param nodeX poolrooms grid node X
     * @param nodeZ poolrooms grid node Z
     * @param basePicker room pick from the model's room table, used when no exit is placed
     */
    public static String pick(ServerLevel level, int nodeX, int nodeZ, Supplier<String> basePicker) {
        String dimId = level.m_46472_().m_135782_().toString();
        if (!appliesTo(dimId)) {
            return sanitizeBasePick(level, nodeX, nodeZ, basePicker);
        }

        // The grid origin is resolved and the plan ensured before the state is fetched, so the
        // planned-node check below runs after planning. ensurePlanned itself returns early unless
        // pre-planning is enabled.
        PoolroomsSpawn.resolveGridOrigin(level);
        PoolExitPlanner.ensurePlanned(level);
        PoolroomsGenState state = PoolroomsGenState.get(level);

        // In planned mode no random rolls happen. A node is an exit exactly when it is a stored
        // anchor; every other node gets a base pick with pool_exit filtered out.
        if (RoomgenConfig.POOL_EXIT_PRE_PLAN.get()) {
            if (state.isPlannedExitNode(nodeX, nodeZ)) {
                return POOL_EXIT_ROOM;
            }
            return sanitizeBasePick(level, nodeX, nodeZ, basePicker);
        }

        return pickLegacyRandom(level, nodeX, nodeZ, basePicker, state);
    }

    private static String pickLegacyRandom(ServerLevel level, int nodeX, int nodeZ,
            Supplier<String> basePicker, PoolroomsGenState state) {
        int roomDist = roomDistanceFromSpawn(level, nodeX, nodeZ);
        int max = RoomgenConfig.POOL_EXIT_MAX_COUNT.get();
        // A configured maximum of 0 means unlimited, so the cap check only applies for positive
        // values.
        if (max != 0 && state.exitCount() >= max) {
            return sanitizeBasePick(level, nodeX, nodeZ, basePicker);
        }

        if (shouldPlaceExitLegacy(state, roomDist, nodeX, nodeZ, level.m_213780_())) {
            return POOL_EXIT_ROOM;
        }
        return sanitizeBasePick(level, nodeX, nodeZ, basePicker);
    }

    private static boolean shouldPlaceExitLegacy(PoolroomsGenState state, int roomDist,
            int nodeX, int nodeZ, RandomSource random) {
        int spacing = RoomgenConfig.POOL_EXIT_SPACING_ROOMS.get();
        // Spacing is checked first, so a node too close to an existing exit is refused even past
        // the force distance.
        if (!state.isFarEnoughFromExistingExits(nodeX, nodeZ, spacing)) {
            return false;
        }

        // The first exit is forced once the node is at least FORCE_ROOMS away. Between MIN_ROOMS
        // and that distance it depends on the sweet-spot roll. Later exits only need MIN_ROOMS and
        // a flat REPEAT_CHANCE roll.
        if (state.exitCount() == 0) {
            if (roomDist >= RoomgenConfig.POOL_EXIT_FORCE_ROOMS.get()) {
                return true;
            }
            return roomDist >= RoomgenConfig.POOL_EXIT_MIN_ROOMS.get()
                    && shouldPlaceExitInSweetSpot(random, roomDist);
        }

        if (roomDist < RoomgenConfig.POOL_EXIT_MIN_ROOMS.get()) {
            return false;
        }
        return random.m_188500_() < RoomgenConfig.POOL_EXIT_REPEAT_CHANCE.get();
    }

    private static boolean shouldPlaceExitInSweetSpot(RandomSource random, int roomDist) {
        int sweetMax = RoomgenConfig.POOL_EXIT_SWEET_MAX_ROOMS.get();
        int forceRooms = RoomgenConfig.POOL_EXIT_FORCE_ROOMS.get();

        double chance;
        if (roomDist <= sweetMax) {
            chance = RoomgenConfig.POOL_EXIT_SWEET_CHANCE.get();
        } else {
            // Past SWEET_MAX the chance ramps linearly from SWEET_CHANCE toward 1 at FORCE_ROOMS.
            // For example, with sweetMax 10, forceRooms 20, roomDist 15 and chance 0.2, t is 0.5
            // and the chance is 0.2 + 0.5 × 0.8 = 0.6. Math.max(1, …) prevents division by zero or
            // a negative span when FORCE_ROOMS is not above SWEET_MAX.
            double t = (roomDist - sweetMax) / (double) Math.max(1, forceRooms - sweetMax);
            chance = RoomgenConfig.POOL_EXIT_SWEET_CHANCE.get()
                    + t * (1.0D - RoomgenConfig.POOL_EXIT_SWEET_CHANCE.get());
        }
        return random.m_188500_() < chance;
    }

    /**
     * Rerolls base picks that are empty, {@code pool_exit}, or {@code starting_pool} away from
     * the spawn node; after {@link #MAX_REROLLS} tries the next base pick is returned as is.
     */
    private static String sanitizeBasePick(ServerLevel level, int nodeX, int nodeZ,
            Supplier<String> basePicker) {
        PoolroomsGenState state = PoolroomsGenState.get(level);
        // Without a recorded spawn origin, node (0, 0) counts as the spawn node, and only there
        // may starting_pool be kept.
        int spawnX = state.hasSpawnOrigin() ? state.spawnOriginX() : 0;
        int spawnZ = state.hasSpawnOrigin() ? state.spawnOriginZ() : 0;
        boolean atSpawn = nodeX == spawnX && nodeZ == spawnZ;

        // The base picker is called at most MAX_REROLLS + 1 times, that is 9 calls per node.
        for (int i = 0; i < MAX_REROLLS; i++) {
            String room = basePicker.get();
            if (room == null || room.isEmpty()) {
                continue;
            }
            if (STARTING_POOL_ROOM.equals(room) && !atSpawn) {
                continue;
            }
            if (POOL_EXIT_ROOM.equals(room)) {
                continue;
            }
            return room;
        }
        return basePicker.get();
    }

    public static int roomDistanceFromSpawn(ServerLevel level, int nodeX, int nodeZ) {
        PoolroomsGenState state = PoolroomsGenState.get(level);
        // The same (0, 0) fallback as sanitizeBasePick applies, so distances are measured from the
        // world origin until a spawn origin is stored.
        int spawnX = state.hasSpawnOrigin() ? state.spawnOriginX() : 0;
        int spawnZ = state.hasSpawnOrigin() ? state.spawnOriginZ() : 0;
        return PoolroomsGenState.gridDistanceFrom(nodeX, nodeZ, spawnX, spawnZ);
    }

    /** @deprecated uses world origin; prefer {@link #roomDistanceFromSpawn(ServerLevel, int, int)} */
    @Deprecated
    public static int roomDistanceFromSpawn(int nodeX, int nodeZ) {
        // Each coordinate is divided by GRID before taking the larger one. For example, nodeX -100
        // and nodeZ 50 give max(100/46, 50/46) = max(2, 1) = 2 rooms.
        return Math.max(Math.abs(nodeX) / GRID, Math.abs(nodeZ) / GRID);
    }
}
