/*
 * Declares the mod's room-generation settings as one Forge config spec and exposes them as static
 * handles. A single static initializer builds every value in order, inside six nested sections:
 * placement, rarity, performance, poolrooms, fog and debug. It then freezes them into SPEC, which
 * is the object handed to Forge for registration. Callers read live values through each handle's
 * get(), so the spec has to be registered and its file loaded before any getter or helper here is
 * called. The helper methods at the bottom settle settings that overlap: a tick budget that can
 * override another, relight deferral that needs two flags, and a cleaned-up portal template list.
 */
package com.beltelin.roomgen.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Every field is static final and is assigned only inside the static block, so Java requires each
 * one to be assigned exactly once there. A new field needs a matching assignment in that block, or
 * the class will not compile.
 */
public class RoomgenConfig {
    /**
     * Built last, after all sections are popped, so it holds every value defined above; this is
     * the object to register with the mod loading context.
     */
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue ENABLED;
    public static final ForgeConfigSpec.IntValue ROOMS_PER_TICK;
    /**
     * Only the fallback budget: maxTickTimeBudgetMs() uses it solely when the performance budget
     * is 0.
     */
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
    /**
     * Has no effect on its own; deferRelightUntilRoomComplete() also requires the performance flag
     * of the same meaning.
     */
    public static final ForgeConfigSpec.BooleanValue DEFER_LIGHT_UNTIL_ROOM_COMPLETE;
    public static final ForgeConfigSpec.BooleanValue STRIP_COMMAND_BLOCKS;
    public static final ForgeConfigSpec.IntValue VAST_EXTRA_SLICES;
    public static final ForgeConfigSpec.BooleanValue DEBUG_MODE;
    public static final ForgeConfigSpec.BooleanValue LOG_PLACEMENT_MS;
    public static final ForgeConfigSpec.BooleanValue LOG_QUEUE_DEPTH;
    public static final ForgeConfigSpec.BooleanValue ENABLE_TEST_COMMANDS;
    public static final ForgeConfigSpec.BooleanValue BOOTSTRAP_ENTRY;
    public static final ForgeConfigSpec.BooleanValue TELEPORT_TO_ENTRY_ON_JOIN;
    public static final ForgeConfigSpec.BooleanValue RARITY_WEIGHTING;
    public static final ForgeConfigSpec.BooleanValue AUTO_CLASSIFY_ON_START;
    public static final ForgeConfigSpec.IntValue WEIGHT_BELTELIN;
    public static final ForgeConfigSpec.IntValue WEIGHT_STANDARD;
    public static final ForgeConfigSpec.IntValue WEIGHT_LARGE;
    public static final ForgeConfigSpec.IntValue WEIGHT_UNIQUE;
    public static final ForgeConfigSpec.IntValue WEIGHT_LOOT;
    public static final ForgeConfigSpec.IntValue WEIGHT_SCULKED;
    public static final ForgeConfigSpec.IntValue DEDUP_RADIUS;
    public static final ForgeConfigSpec.BooleanValue UNIQUE_ONCE_ONLY;
    public static final ForgeConfigSpec.BooleanValue LOOT_ONCE_ONLY;
    public static final ForgeConfigSpec.BooleanValue ONCE_ONLY_CYCLE;
    public static final ForgeConfigSpec.BooleanValue ONCE_ONLY_CYCLE_UNIQUE;
    public static final ForgeConfigSpec.BooleanValue ONCE_ONLY_CYCLE_LOOT;
    public static final ForgeConfigSpec.IntValue ONCE_ONLY_CYCLE_MIN_POOL;
    public static final ForgeConfigSpec.IntValue UNIQUE_MIN_SPACING_NODES;
    public static final ForgeConfigSpec.IntValue LOOT_MIN_SPACING_NODES;
    public static final ForgeConfigSpec.IntValue LARGE_MIN_SPACING_NODES;
    public static final ForgeConfigSpec.IntValue SCULKED_MIN_SPACING_NODES;
    /**
     * Raw list as stored in the file. Read it through portalRoomTemplates(), which trims entries
     * and drops blanks.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> PORTAL_ROOM_TEMPLATES;

    /**
     * Performance section handles, read mostly through the small accessor methods at the end of
     * the class.
     */
    public static final ForgeConfigSpec.IntValue PERF_MAX_TICK_TIME_BUDGET_MS;
    public static final ForgeConfigSpec.IntValue PERF_GLOBAL_PLACEMENT_QUEUE_LIMIT;
    public static final ForgeConfigSpec.BooleanValue PERF_SUPPRESS_NEIGHBOR_UPDATES;
    public static final ForgeConfigSpec.BooleanValue PERF_REMOVE_COMPLETED_NODES;
    public static final ForgeConfigSpec.BooleanValue PERF_DEFER_RELIGHT_UNTIL_ROOM_COMPLETE;
    public static final ForgeConfigSpec.BooleanValue PERF_EXPANSION_ONLY_ON_COMPLETE;

    /**
     * Poolrooms exit tuning, distances counted in room-grid steps. Each bound is validated on its
     * own, so the spec does not guarantee that min < sweet max < force.
     */
    public static final ForgeConfigSpec.BooleanValue POOL_EXIT_TUNING;
    public static final ForgeConfigSpec.IntValue POOL_EXIT_MIN_ROOMS;
    public static final ForgeConfigSpec.IntValue POOL_EXIT_SWEET_MAX_ROOMS;
    public static final ForgeConfigSpec.IntValue POOL_EXIT_FORCE_ROOMS;
    public static final ForgeConfigSpec.DoubleValue POOL_EXIT_SWEET_CHANCE;
    public static final ForgeConfigSpec.BooleanValue POOL_EXIT_COMPASS_LOOT;
    public static final ForgeConfigSpec.BooleanValue POOL_EXIT_PRE_PLAN;
    public static final ForgeConfigSpec.IntValue POOL_EXIT_PLAN_DEFAULT_COUNT;
    public static final ForgeConfigSpec.IntValue POOL_EXIT_PLAN_RINGS;
    public static final ForgeConfigSpec.IntValue POOL_EXIT_SPACING_ROOMS;
    public static final ForgeConfigSpec.DoubleValue POOL_EXIT_REPEAT_CHANCE;
    public static final ForgeConfigSpec.IntValue POOL_EXIT_MAX_COUNT;

    public static final ForgeConfigSpec.BooleanValue POOLROOMS_ENTRY_PREWARM;
    public static final ForgeConfigSpec.IntValue POOLROOMS_ENTRY_PREWARM_MIN_TICKS;
    public static final ForgeConfigSpec.IntValue POOLROOMS_ENTRY_PREWARM_MAX_TICKS;
    public static final ForgeConfigSpec.IntValue POOLROOMS_ENTRY_SPAWN_CHUNK_RADIUS;
    public static final ForgeConfigSpec.IntValue POOLROOMS_ENTRY_EXIT_CHUNK_RADIUS;

    /**
     * Client fog settings. Colour channels are 0..1 fractions, and near/far are distances in
     * blocks.
     */
    public static final ForgeConfigSpec.BooleanValue FOG_ENABLED;
    public static final ForgeConfigSpec.DoubleValue FOG_RED;
    public static final ForgeConfigSpec.DoubleValue FOG_GREEN;
    public static final ForgeConfigSpec.DoubleValue FOG_BLUE;
    public static final ForgeConfigSpec.DoubleValue FOG_NEAR;
    public static final ForgeConfigSpec.DoubleValue FOG_FAR;

    static {
        // push/pop on this builder turns each key into a section path such as placement.enabled,
        // so the same short key can appear in two sections without clashing.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        // Every push below is paired with a pop before the next section starts. Unbalanced nesting
        // would file later keys under the wrong section.
        builder.push("placement");
        // Key "enabled" is reused in the fog section; the section path keeps the two apart.
        ENABLED = builder.comment("Enable fast Java batch room placement").define("enabled", true);
        ROOMS_PER_TICK = builder.comment("Maximum rooms completed per server tick")
                .defineInRange("roomsPerTick", 4, 1, 64);
        // Default 40 ms is normally unused, because the performance budget defaults to 12 (greater
        // than 0), which takes precedence.
        MAX_MS_PER_TICK = builder.comment("Maximum milliseconds spent on placement per tick (overridden by [performance].maxTickTimeBudgetMs when set)")
                .defineInRange("maxMsPerTick", 40, 1, 500);
        // Range 1..256 is enforced by the spec; default 12 rooms per dimension.
        MAX_PENDING_ROOMS = builder.comment("Maximum queued rooms per dimension; excess tasks are dropped (fail-open to KubeJS)")
                .defineInRange("maxPendingRooms", 12, 1, 256);
        // The default of 160 sits above the ~130 figure quoted in the comment, which pairs with
        // the default expandRadius of 128. Lowering this without lowering expandRadius can cull
        // rooms that expansion would still create.
        CULLING_RADIUS = builder.comment("Drop queued rooms farther than this from every player (blocks). Must exceed diagonal grid spacing (~130) when expandRadius is 128.")
                .defineInRange("cullingRadius", 160.0, 16.0, 512.0);
        FEATURE_NODES_PER_TICK = builder.comment("Maximum feature nodes resolved per server tick")
                .defineInRange("featureNodesPerTick", 24, 1, 256);
        EXPAND_RADIUS = builder.comment("Java graph expansion only runs when a player is within this radius of the completed room")
                .defineInRange("expandRadius", 128.0, 32.0, 512.0);
        // Range 0..50000. At 0 the look direction adds no priority bonus.
        HEADING_PRIORITY_WEIGHT = builder.comment("Queue priority bonus for rooms in the player's look direction (higher = prefer ahead)")
                .defineInRange("headingPriorityWeight", 8000.0, 0.0, 50000.0);
        // At the default 0.0 no connector is excluded by heading; values toward 1.0 narrow
        // expansion to directions closer to the look direction.
        EXPAND_HEADING_MIN_DOT = builder.comment("Min dot-product to expand a connector (0 = all dirs like KubeJS)")
                .defineInRange("expandHeadingMinDot", 0.0, 0.0, 1.0);
        JAVA_GRAPH_EXPANSION = builder.comment("Use Java connector expansion after room complete; false falls back to KubeJS tick_room_node")
                .define("javaGraphExpansion", true);
        // Minimum 16 entries, so the template cache cannot be configured down to nothing.
        LRU_CACHE_SIZE = builder.comment("Maximum StructureTemplate entries kept in the LRU cache")
                .defineInRange("lruCacheSize", 250, 16, 2000);
        // 1200 ticks is 60 seconds at 20 ticks per second; the allowed range is 1 second to 1
        // hour.
        CHUNK_TICKET_TIMEOUT_TICKS = builder.comment("Ticks before chunk load tickets auto-expire")
                .defineInRange("chunkTicketTimeoutTicks", 1200, 20, 72000);
        // Default 200 ticks is 10 seconds before a pending node falls back.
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
        DEFER_LIGHT_UNTIL_ROOM_COMPLETE = builder.comment("Skip immediate relight during bulk placement (see [performance] for override)")
                .define("deferLightUntilRoomComplete", true);
        STRIP_COMMAND_BLOCKS = builder.comment("Remove structure command blocks during placement; convert known backrooms:common_loot etc. to feature nodes")
                .define("stripCommandBlocks", true);
        // Minimum is 1, so a vast room always gets at least one extra slice.
        VAST_EXTRA_SLICES = builder.comment("Extra slices stacked above and/or below a vast_<type>_<seed>_<room> room")
                .defineInRange("vastExtraSlices", 2, 1, 16);
        builder.pop();

        builder.push("rarity");
        // comment() takes several strings, and each becomes its own comment line in the generated
        // config file.
        RARITY_WEIGHTING = builder.comment(
                "Pick rooms by rarity class instead of uniformly. Classes come from kubejs/config/sectors/room_classes.json",
                "(auto-generated by NBT scan; hand edits go in room_class_overrides.json).")
                .define("rarityWeighting", true);
        AUTO_CLASSIFY_ON_START = builder.comment(
                "Scan structure NBTs for rooms missing from room_classes.json at server start, so newly added",
                "Room Forge / community layouts get designated automatically. /roomgen classify forces a full rescan.")
                .define("autoClassifyOnStart", true);
        // Weights are relative. With the defaults 110 + 30 + 10 + 15 + 3 + 8 = 176, a beltelin
        // room has about 110/176, or 62.5%, of the weight. Setting a weight to 0 is allowed by the
        // range.
        WEIGHT_BELTELIN = builder.comment("Weight for plain beltelin-space rooms (most common)")
                .defineInRange("weightBeltelin", 110, 0, 1000);
        WEIGHT_STANDARD = builder.comment("Weight for ordinary themed rooms")
                .defineInRange("weightStandard", 30, 0, 1000);
        WEIGHT_LARGE = builder.comment("Weight for big open rooms (uncommon)")
                .defineInRange("weightLarge", 10, 0, 1000);
        WEIGHT_UNIQUE = builder.comment("Weight for one-off setpiece rooms (rare)")
                .defineInRange("weightUnique", 15, 0, 1000);
        WEIGHT_LOOT = builder.comment("Weight for loot-stuffed rooms (rarest)")
                .defineInRange("weightLoot", 3, 0, 1000);
        WEIGHT_SCULKED = builder.comment(
                "Weight for sculk-infected rooms. Kept low so they stay uncommon except near the portal halo.",
                "NOTE: sculkedMinSpacingNodes below is the real density cap — raising this weight alone does",
                "little while spacing forces sculk rooms far apart. Lower the spacing (or set it to 0) to get more sculk.")
                .defineInRange("weightSculked", 8, 0, 1000);
        // Worked example: the default 3 steps at 46 blocks each checks about 138 blocks around the
        // new room. The range is 1..8 steps, up to 368 blocks.
        DEDUP_RADIUS = builder.comment(
                "How many grid steps away (each step = one room, 46 blocks) to scan for duplicate room names",
                "when picking Standard rooms. Beltelin rooms are exempt and may appear next to each other freely.",
                "3 = must have at least 3 different rooms between repeats of the same standard template.")
                .defineInRange("dedupRadius", 3, 1, 8);
        // Only consulted when onceOnlyCycle is false. With the default true, the cycle rules below
        // apply instead.
        UNIQUE_ONCE_ONLY = builder.comment("When onceOnlyCycle is false: each unique template may only be placed once per dimension.")
                .define("uniqueOnceOnly", true);
        LOOT_ONCE_ONLY = builder.comment("When onceOnlyCycle is false: each loot template may only be placed once per dimension.")
                .define("lootOnceOnly", true);
        // "Half the pool" is the release threshold. For example, a pool of 40 once-only rooms
        // unblocks a placed room after 20 other placements.
        ONCE_ONLY_CYCLE = builder.comment(
                "Rotate unique/loot setpieces: after one is placed it stays blocked until half the once-only",
                "pool has received other placements, then earlier rooms become eligible again.")
                .define("onceOnlyCycle", true);
        ONCE_ONLY_CYCLE_UNIQUE = builder.comment("Include unique-class rooms in the once-only cycle.")
                .define("onceOnlyCycleUnique", true);
        ONCE_ONLY_CYCLE_LOOT = builder.comment("Include loot-class rooms in the once-only cycle.")
                .define("onceOnlyCycleLoot", true);
        // With the default 40, the fallback threshold is 20 placements. The minimum of 4 keeps the
        // threshold at 2 or more.
        ONCE_ONLY_CYCLE_MIN_POOL = builder.comment(
                "Fallback pool size when room_classes.json is not loaded yet (threshold = half of this).")
                .defineInRange("onceOnlyCycleMinPool", 40, 4, 512);
        // Default 8 steps is 368 blocks. The range allows 0, which turns the spacing check off for
        // this class.
        UNIQUE_MIN_SPACING_NODES = builder.comment(
                "Minimum grid steps (46 blocks each) between any two unique-class rooms in a dimension.",
                "Prevents back-to-back setpieces even when they are different templates.")
                .defineInRange("uniqueMinSpacingNodes", 8, 0, 32);
        // Default 12 steps is 552 blocks, the widest default spacing of the four classes.
        LOOT_MIN_SPACING_NODES = builder.comment("Minimum grid steps between any two loot-class rooms in a dimension.")
                .defineInRange("lootMinSpacingNodes", 12, 0, 32);
        LARGE_MIN_SPACING_NODES = builder.comment("Minimum grid steps between any two large-class rooms in a dimension.")
                .defineInRange("largeMinSpacingNodes", 4, 0, 32);
        // Unlike the other spacing values, this one allows up to 48 steps, and 0 also removes the
        // adjacent-sculk block.
        SCULKED_MIN_SPACING_NODES = builder.comment(
                "Density cap for sculk rooms: reject (not force) weighted sculked picks when another sculked room",
                "is within this many grid steps outside the portal halo. 46 blocks per step. Lower = more sculk.",
                "0 disables the spacing AND the adjacent-sculk block entirely, so weightSculked governs frequency.")
                .defineInRange("sculkedMinSpacingNodes", 3, 0, 48);
        // The validator accepts only String entries, so a non-string element fails validation. The
        // default is an empty list, meaning there are no manual overrides and only NBT scanning
        // applies.
        PORTAL_ROOM_TEMPLATES = builder.comment(
                "Optional manual portal layout names (fallback only). Primary detection scans slice NBT for",
                "minecraft:end_portal_frame / endrem:ancient_portal_frame blocks.")
                .defineList("portalRoomTemplates", List.of(), entry -> entry instanceof String);
        builder.pop();

        builder.push("performance");
        // Range starts at 0 so that 0 can mean "not set"; maxTickTimeBudgetMs() then falls back to
        // placement.maxMsPerTick.
        PERF_MAX_TICK_TIME_BUDGET_MS = builder.comment("Server-wide placement time budget per tick in ms; overrides placement.maxMsPerTick when > 0")
                .defineInRange("maxTickTimeBudgetMs", 12, 0, 500);
        // Server-wide cap (default 5), separate from placement.maxPendingRooms, which limits the
        // queue per dimension.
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

        builder.push("poolrooms");
        // Poolrooms section; when enabled, exit placement follows the distance thresholds below
        // rather than sector-table rolls.
        POOL_EXIT_TUNING = builder.comment("Distance-aware pool_exit placement in backrooms:poolrooms (ignores sector-table pool_exit rolls)")
                .define("exitTuningEnabled", true);
        // Default 6 steps is 276 blocks from spawn before an exit may appear.
        POOL_EXIT_MIN_ROOMS = builder.comment("Minimum room-grid distance from spawn before pool_exit can appear (46 blocks per room)")
                .defineInRange("exitMinRooms", 6, 1, 32);
        // Default 12 steps is 552 blocks. Between 6 and 12 the sweet chance (default 0.11) applies
        // per room.
        POOL_EXIT_SWEET_MAX_ROOMS = builder.comment("End of the boosted exit window; beyond this, exit chance ramps up until force distance")
                .defineInRange("exitSweetMaxRooms", 12, 2, 48);
        // Default 17 steps is 782 blocks. The minimum of 3 sits above exitMinRooms' minimum of 1,
        // but the spec does not check the two against each other.
        POOL_EXIT_FORCE_ROOMS = builder.comment("Always place pool_exit at or beyond this room-grid distance if none exists yet")
                .defineInRange("exitForceRooms", 17, 3, 64);
        // Lower bound 0.05, so the sweet-spot chance can never be switched off through this value.
        POOL_EXIT_SWEET_CHANCE = builder.comment("Per-room chance to pick pool_exit inside the sweet spot (minRooms..sweetMaxRooms)")
                .defineInRange("exitSweetChance", 0.11, 0.05, 1.0);
        POOL_EXIT_COMPASS_LOOT = builder.comment("Tag compasses in poolrooms to point at the nearest planned or placed pool_exit")
                .define("exitCompassLoot", true);
        POOL_EXIT_PRE_PLAN = builder.comment("Pre-compute pool_exit grid anchors from world seed so compasses work before rooms are built")
                .define("exitPrePlan", true);
        POOL_EXIT_PLAN_DEFAULT_COUNT = builder.comment("How many exits to pre-plan when exitMaxCount is 0")
                .defineInRange("exitPlanDefaultCount", 8, 1, 64);
        // Combined with exitSpacingRooms: the defaults of 4 rings at 10 steps reach 40 steps (1840
        // blocks) along each cardinal ray.
        POOL_EXIT_PLAN_RINGS = builder.comment("How many spacing steps to extend each cardinal ray while pre-planning")
                .defineInRange("exitPlanRings", 4, 1, 16);
        POOL_EXIT_SPACING_ROOMS = builder.comment("Minimum grid steps (46 blocks each) between pool_exit rooms in poolrooms")
                .defineInRange("exitSpacingRooms", 10, 3, 48);
        POOL_EXIT_REPEAT_CHANCE = builder.comment("Per eligible node chance to place another pool_exit after the first one")
                .defineInRange("exitRepeatChance", 0.07, 0.01, 1.0);
        // 0 is the default and defers to exitPlanDefaultCount (8) when pre-planning, rather than
        // meaning "no exits".
        POOL_EXIT_MAX_COUNT = builder.comment("Cap on pool_exit rooms per poolrooms dimension (0 = use exitPlanDefaultCount for pre-plan)")
                .defineInRange("exitMaxCount", 0, 0, 64);
        POOLROOMS_ENTRY_PREWARM = builder.comment(
                "Preload poolrooms chunks and plan exits before teleporting the player in via the portal")
                .define("entryPrewarm", true);
        // 20 ticks is 1 second; 0 allows an immediate teleport when prewarm is already done.
        POOLROOMS_ENTRY_PREWARM_MIN_TICKS = builder.comment(
                "Minimum ticks to wait after portal use before teleport (20 = 1 second)")
                .defineInRange("entryPrewarmMinTicks", 20, 0, 200);
        // The spec does not enforce max >= min. The defaults of 20 and 60 ticks give a 1 to 3
        // second wait window.
        POOLROOMS_ENTRY_PREWARM_MAX_TICKS = builder.comment(
                "Maximum ticks to wait for prewarm before teleport anyway")
                .defineInRange("entryPrewarmMaxTicks", 60, 5, 600);
        // Radius in chunks. The default 3 covers a 7 by 7 chunk square if the radius counts
        // outward from the centre chunk.
        POOLROOMS_ENTRY_SPAWN_CHUNK_RADIUS = builder.comment(
                "Chunk forceload radius around starting_pool during entry prewarm")
                .defineInRange("entrySpawnChunkRadius", 3, 1, 8);
        POOLROOMS_ENTRY_EXIT_CHUNK_RADIUS = builder.comment(
                "Chunk forceload radius around each planned pool_exit anchor during entry prewarm")
                .defineInRange("entryExitChunkRadius", 2, 1, 8);
        builder.pop();

        builder.push("fog");
        FOG_ENABLED = builder.comment("Client void fog in overworld sectors with a panel cutout").define("enabled", true);
        FOG_RED = builder.comment("Fog colour red component").defineInRange("red", 0.0, 0.0, 1.0);
        FOG_GREEN = builder.comment("Fog colour green component").defineInRange("green", 0.0, 0.0, 1.0);
        FOG_BLUE = builder.comment("Fog colour blue component").defineInRange("blue", 0.0, 0.0, 1.0);
        FOG_NEAR = builder.comment("Fog start distance (blocks)").defineInRange("near", 4.0, 0.0, 512.0);
        // The "near + 2" rule is not checked by the spec, only the 2.0 lower bound. The defaults 4
        // and 48 satisfy it, but a near value of 100 with far 48 would pass validation.
        FOG_FAR = builder.comment("Fog end distance (blocks); at least near + 2").defineInRange("far", 48.0, 2.0, 1024.0);
        builder.pop();

        builder.push("debug");
        DEBUG_MODE = builder.comment("Verbose roomgen diagnostics").define("debugMode", false);
        LOG_PLACEMENT_MS = builder.comment("Log per-room placement duration").define("logPlacementMs", false);
        LOG_QUEUE_DEPTH = builder.comment("Log queue depth each tick when non-empty").define("logQueueDepth", false);
        // Off by default, so the test commands stay unavailable unless this is switched on.
        ENABLE_TEST_COMMANDS = builder.comment("Dev-only /roomgen test commands").define("enableTestCommands", false);
        builder.pop();

        // build() must run after the final pop; any field defined later would not be part of the
        // spec.
        SPEC = builder.build();
    }

    /**
     * Worked example: with defaults perf = 12, so the result is 12. If maxTickTimeBudgetMs is set
     * to 0, the result falls back to maxMsPerTick's 40. Any positive perf value always wins.
     */
    public static int maxTickTimeBudgetMs() {
        int perf = PERF_MAX_TICK_TIME_BUDGET_MS.get();
        return perf > 0 ? perf : MAX_MS_PER_TICK.get();
    }

    public static int globalPlacementQueueLimit() {
        return PERF_GLOBAL_PLACEMENT_QUEUE_LIMIT.get();
    }

    /**
     * Reads the current config value on every call, so placement code sees changes without
     * caching.
     */
    public static boolean suppressNeighborUpdates() {
        return PERF_SUPPRESS_NEIGHBOR_UPDATES.get();
    }

    public static boolean removeCompletedNodes() {
        return PERF_REMOVE_COMPLETED_NODES.get();
    }

    /**
     * Both flags must be true. With the defaults (true and true) the result is true; turning off
     * either the placement or the performance flag makes relight happen immediately.
     */
    public static boolean deferRelightUntilRoomComplete() {
        return PERF_DEFER_RELIGHT_UNTIL_ROOM_COMPLETE.get() && DEFER_LIGHT_UNTIL_ROOM_COMPLETE.get();
    }

    /**
     * When true (the default), periodic expansion driven by block entities is disabled and
     * expansion waits for room completion.
     */
    public static boolean expansionOnlyOnComplete() {
        return PERF_EXPANSION_ONLY_ON_COMPLETE.get();
    }

    /**
     * Rebuilt on each call. Each entry is stringified and trimmed, and blank results are dropped;
     * for example [" lobby ", "", "  "] becomes ["lobby"]. Stream.toList() returns an unmodifiable
     * list, so callers cannot add to it.
     */
    public static List<String> portalRoomTemplates() {
        return PORTAL_ROOM_TEMPLATES.get().stream()
                .map(Object::toString)
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .toList();
    }
}
