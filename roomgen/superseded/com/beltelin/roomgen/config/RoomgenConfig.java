/*
 * Declares the server config spec for room generation as three TOML tables, placement, performance
 * and debug, creating every value handle once in the static initializer. Each public constant is a
 * handle whose get() returns the currently configured value. The static helpers cover the settings
 * that exist in both the placement and performance tables and merge them into one answer.
 */
package com.beltelin.roomgen.config;

import net.minecraftforge.common.ForgeConfigSpec;

public class RoomgenConfig {
    /**
     * Assigned last, because build() captures only the values defined on the builder before it is
     * called.
     */
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue ENABLED;
    public static final ForgeConfigSpec.IntValue ROOMS_PER_TICK;
    public static final ForgeConfigSpec.IntValue MAX_MS_PER_TICK;
    public static final ForgeConfigSpec.IntValue LRU_CACHE_SIZE;
    public static final ForgeConfigSpec.IntValue CHUNK_TICKET_TIMEOUT_TICKS;
    public static final ForgeConfigSpec.IntValue PENDING_TIMEOUT_TICKS;
    public static final ForgeConfigSpec.IntValue MAX_PENDING_ROOMS;
    public static final ForgeConfigSpec.DoubleValue CULLING_RADIUS;
    public static final ForgeConfigSpec.IntValue FEATURE_NODES_PER_TICK;
    public static final ForgeConfigSpec.DoubleValue EXPAND_RADIUS;
    public static final ForgeConfigSpec.DoubleValue HEADING_PRIORITY_WEIGHT;
    public static final ForgeConfigSpec.DoubleValue EXPAND_HEADING_MIN_DOT;
    public static final ForgeConfigSpec.BooleanValue JAVA_GRAPH_EXPANSION;
    public static final ForgeConfigSpec.BooleanValue PREFER_FULL_ROOM_TEMPLATE;
    public static final ForgeConfigSpec.BooleanValue USE_CUTOUT_PROCESSOR;
    public static final ForgeConfigSpec.BooleanValue FORCE_LOAD_CHUNKS;
    public static final ForgeConfigSpec.BooleanValue DEFER_LIGHT_UNTIL_ROOM_COMPLETE;
    public static final ForgeConfigSpec.BooleanValue STRIP_COMMAND_BLOCKS;
    public static final ForgeConfigSpec.BooleanValue DEBUG_MODE;
    public static final ForgeConfigSpec.BooleanValue LOG_PLACEMENT_MS;
    public static final ForgeConfigSpec.BooleanValue LOG_QUEUE_DEPTH;

    public static final ForgeConfigSpec.BooleanValue ENABLE_TEST_COMMANDS;
    public static final ForgeConfigSpec.BooleanValue BOOTSTRAP_ENTRY;
    public static final ForgeConfigSpec.BooleanValue TELEPORT_TO_ENTRY_ON_JOIN;
    public static final ForgeConfigSpec.IntValue PERF_MAX_TICK_TIME_BUDGET_MS;
    public static final ForgeConfigSpec.IntValue PERF_GLOBAL_PLACEMENT_QUEUE_LIMIT;
    public static final ForgeConfigSpec.BooleanValue PERF_SUPPRESS_NEIGHBOR_UPDATES;
    public static final ForgeConfigSpec.BooleanValue PERF_REMOVE_COMPLETED_NODES;
    public static final ForgeConfigSpec.BooleanValue PERF_DEFER_RELIGHT_UNTIL_ROOM_COMPLETE;
    public static final ForgeConfigSpec.BooleanValue PERF_EXPANSION_ONLY_ON_COMPLETE;

    static {
        // Each push opens a named table and the matching pop closes it. Every define in between is
        // stored under that table, so moving a define across a push or pop changes its key path in
        // the file.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        builder.push("placement");
        ENABLED = builder.comment("Enable fast Java batch room placement")
                .define("enabled", true);
        ROOMS_PER_TICK = builder.comment("Maximum rooms completed per server tick")
                .defineInRange("roomsPerTick", 4, 1, 64);
        // The 40 ms default only matters when performance.maxTickTimeBudgetMs is 0, because
        // maxTickTimeBudgetMs() prefers that value whenever it is positive, and its default is 12.
        MAX_MS_PER_TICK = builder.comment("Maximum milliseconds spent on placement per tick (overridden by [performance].maxTickTimeBudgetMs when set)")
                .defineInRange("maxMsPerTick", 40, 1, 500);
        MAX_PENDING_ROOMS = builder.comment("Maximum queued rooms per dimension; excess tasks are dropped (fail-open to KubeJS)")
                .defineInRange("maxPendingRooms", 12, 1, 256);
        CULLING_RADIUS = builder.comment("Drop queued rooms farther than this from every player (blocks). Must exceed diagonal grid spacing (~130) when expandRadius is 128.")
                .defineInRange("cullingRadius", 160.0, 16.0, 512.0);
        FEATURE_NODES_PER_TICK = builder.comment("Maximum feature nodes resolved per server tick")
                .defineInRange("featureNodesPerTick", 24, 1, 256);
        EXPAND_RADIUS = builder.comment("Java graph expansion only runs when a player is within this radius of the completed room")
                .defineInRange("expandRadius", 128.0, 32.0, 512.0);
        HEADING_PRIORITY_WEIGHT = builder.comment("Queue priority bonus for rooms in the player's look direction (higher = prefer ahead)")
                .defineInRange("headingPriorityWeight", 8000.0, 0.0, 50000.0);
        // The range is 0.0 to 1.0, so a negative threshold cannot be configured.
        EXPAND_HEADING_MIN_DOT = builder.comment("Min dot-product to expand a connector (0 = all dirs like KubeJS)")
                .defineInRange("expandHeadingMinDot", 0.0, 0.0, 1.0);
        JAVA_GRAPH_EXPANSION = builder.comment("Use Java connector expansion after room complete; false falls back to KubeJS tick_room_node")
                .define("javaGraphExpansion", true);
        LRU_CACHE_SIZE = builder.comment("Maximum StructureTemplate entries kept in the LRU cache")
                .defineInRange("lruCacheSize", 250, 16, 2000);
        CHUNK_TICKET_TIMEOUT_TICKS = builder.comment("Ticks before chunk load tickets auto-expire")
                .defineInRange("chunkTicketTimeoutTicks", 1200, 20, 72000);
        PENDING_TIMEOUT_TICKS = builder.comment("Ticks a node may stay pending before fail-open fallback to KubeJS")
                .defineInRange("pendingTimeoutTicks", 200, 20, 72000);
        PREFER_FULL_ROOM_TEMPLATE = builder.comment("Try backrooms:{room} before slice1-4 fallback")
                .define("preferFullRoomTemplate", false);
        BOOTSTRAP_ENTRY = builder.comment("On server start: forceload backrooms entry chunks, seed spawn node if missing, queue first room")
                .define("bootstrapEntryOnLoad", true);
        TELEPORT_TO_ENTRY_ON_JOIN = builder.comment("Teleport joining players to the backrooms entry when far from -1000, 23, -1000")
                .define("teleportToEntryOnJoin", true);
        USE_CUTOUT_PROCESSOR = builder.comment("Replace #kubejs:liminalstone with air during placement when profile requires cutout")
                .define("useCutoutProcessor", true);
        FORCE_LOAD_CHUNKS = builder.comment("Force-load chunks around active placement tasks only (not graph expansion)")
                .define("forceLoadChunks", false);
        // Combined by OR with performance.deferRelightUntilRoomComplete in
        // deferRelightUntilRoomComplete(). Setting this alone to false changes nothing while the
        // performance flag stays true.
        DEFER_LIGHT_UNTIL_ROOM_COMPLETE = builder.comment("Skip immediate relight during bulk placement (see [performance] for override)")
                .define("deferLightUntilRoomComplete", true);
        STRIP_COMMAND_BLOCKS = builder.comment("Remove structure command blocks during placement; convert known backrooms:common_loot etc. to feature nodes")
                .define("stripCommandBlocks", true);
        builder.pop();

        builder.push("performance");
        // The range starts at 0 because 0 is the value that hands the budget back to
        // placement.maxMsPerTick. Any value from 1 to 500 is used directly.
        PERF_MAX_TICK_TIME_BUDGET_MS = builder.comment("Server-wide placement time budget per tick in ms; overrides placement.maxMsPerTick when > 0")
                .defineInRange("maxTickTimeBudgetMs", 12, 0, 500);
        PERF_GLOBAL_PLACEMENT_QUEUE_LIMIT = builder.comment("Max rooms actively placing server-wide")
                .defineInRange("globalPlacementQueueLimit", 5, 1, 64);
        PERF_SUPPRESS_NEIGHBOR_UPDATES = builder.comment("Use placement flags without neighbor updates")
                .define("suppressNeighborUpdates", true);
        PERF_REMOVE_COMPLETED_NODES = builder.comment("Convert room_node_block to dead_room_node_block when expansion ring is complete")
                .define("removeCompletedNodes", true);
        PERF_DEFER_RELIGHT_UNTIL_ROOM_COMPLETE = builder.comment("Defer relight until room placement completes")
                .define("deferRelightUntilRoomComplete", true);
        PERF_EXPANSION_ONLY_ON_COMPLETE = builder.comment("Disable periodic BE-driven graph expansion when true")
                .define("expansionOnlyOnComplete", true);
        builder.pop();

        // Every debug toggle defaults to false, so a fresh config runs without verbose logging or
        // test commands.
        builder.push("debug");
        DEBUG_MODE = builder.comment("Verbose roomgen diagnostics")
                .define("debugMode", false);
        LOG_PLACEMENT_MS = builder.comment("Log per-room placement duration")
                .define("logPlacementMs", false);
        LOG_QUEUE_DEPTH = builder.comment("Log queue depth each tick when non-empty")
                .define("logQueueDepth", false);
        ENABLE_TEST_COMMANDS = builder.comment("Dev-only /roomgen test commands")
                .define("enableTestCommands", false);
        builder.pop();

        SPEC = builder.build();
    }

    /**
     * Example: with the defaults 12 and 40 the result is 12. Setting maxTickTimeBudgetMs to 0
     * gives 40, and setting it to 25 gives 25 whatever maxMsPerTick holds.
     */
    public static int maxTickTimeBudgetMs() {
        int perf = PERF_MAX_TICK_TIME_BUDGET_MS.get();
        return perf > 0 ? perf : MAX_MS_PER_TICK.get();
    }

    /**
     * Returns the performance value as is; no placement setting takes part.
     */
    public static int globalPlacementQueueLimit() {
        return PERF_GLOBAL_PLACEMENT_QUEUE_LIMIT.get();
    }

    public static boolean suppressNeighborUpdates() {
        return PERF_SUPPRESS_NEIGHBOR_UPDATES.get();
    }

    public static boolean removeCompletedNodes() {
        return PERF_REMOVE_COMPLETED_NODES.get();
    }

    /**
     * Both flags default to true, so deferral turns off only when
     * placement.deferLightUntilRoomComplete and performance.deferRelightUntilRoomComplete are both
     * false.
     */
    public static boolean deferRelightUntilRoomComplete() {
        return PERF_DEFER_RELIGHT_UNTIL_ROOM_COMPLETE.get()
                || DEFER_LIGHT_UNTIL_ROOM_COMPLETE.get();
    }

    public static boolean expansionOnlyOnComplete() {
        return PERF_EXPANSION_ONLY_ON_COMPLETE.get();
    }
}
