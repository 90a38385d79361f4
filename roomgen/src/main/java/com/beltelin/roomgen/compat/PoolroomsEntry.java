/*
 * Delays a player's entry into the poolrooms level until the area around its spawn is prepared,
 * then moves the player in. request records a PendingEntry keyed by player UUID and schedules
 * prewarm on the server. Every END-phase server tick while entries exist reruns prewarm, which
 * seeds the spawn node, resolves the grid origin, plans exits, forceloads chunk regions and queues
 * the starting pool. The same tick ages each entry and completes it once shouldComplete reports
 * readiness or the configured maximum wait passes. PENDING, FORCELOADED_REGIONS and
 * templatesWarmed are static, so all players share them, and none is reset here.
 */
package com.beltelin.roomgen.compat;

import com.beltelin.roomgen.api.BeltelinRoomgenAPI;
import com.beltelin.roomgen.config.RoomgenConfig;
import com.beltelin.roomgen.placement.ChunkLoadHelper;
import com.beltelin.roomgen.placement.PlacedRoomRegistry;
import com.beltelin.roomgen.placement.PlacementQueue;
import com.beltelin.roomgen.placement.StructureLoader;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod.EventBusSubscriber(modid = "beltelin_roomgen", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PoolroomsEntry {

    private static final Logger LOGGER = LogManager.getLogger();

    public static final ResourceKey<Level> POOLROOMS_LEVEL = ResourceKey.m_135785_(
            Registries.f_256858_, new ResourceLocation("backrooms", "poolrooms"));

    /**
     * Fixed column where the spawn node is seeded and where the starting pool is queued and
     * checked for readiness.
     */
    public static final BlockPos DEFAULT_SPAWN_ANCHOR = new BlockPos(0, 48, 0);
    /**
     * Arrival point used by completeEntry; the .5 offsets centre it in the block column at x 0, z
     * 0.
     */
    public static final double TELEPORT_X = 0.5;
    public static final double TELEPORT_Y = 40.0;
    public static final double TELEPORT_Z = 0.5;
    public static final float TELEPORT_YAW = 90.0f;

    private static final ResourceLocation SPAWN_NODE = new ResourceLocation("kubejs", "room_node_block_spawn");
    private static final ResourceLocation ROOM_NODE = new ResourceLocation("kubejs", "room_node_block");
    private static final ResourceLocation CONNECTOR = new ResourceLocation("kubejs", "room_node_connector");

    /**
     * One entry per player UUID; a concurrent map keeps the iterator removals in onServerTick
     * valid while request adds entries.
     */
    private static final Map<UUID, PendingEntry> PENDING = new ConcurrentHashMap<>();
    /**
     * Keys from regionKey for regions already sent a forceload command; nothing removes them, so
     * each region is forceloaded at most once per class load.
     */
    private static final Set<Long> FORCELOADED_REGIONS = ConcurrentHashMap.newKeySet();
    /**
     * Set when the template warmup is first attempted, whether or not it succeeds.
     */
    private static boolean templatesWarmed;

    private PoolroomsEntry() {}

    /**
     * Returns false without queuing when prewarm is off in config or the roomgen API is not ready.
     * A repeat call for a player who is already pending returns true and changes nothing.
     * Otherwise the first prewarm is handed to the server's execute rather than run in the
     * caller's stack.
     */
    public static boolean request(ServerPlayer player) {
        if (!RoomgenConfig.POOLROOMS_ENTRY_PREWARM.get() || !BeltelinRoomgenAPI.isReady()) {
            return false;
        }
        if (PENDING.containsKey(player.m_20148_())) {
            return true;
        }
        PENDING.put(player.m_20148_(), new PendingEntry(player.m_20148_()));
        player.m_20194_().execute(() -> prewarm(player.m_20194_()));
        LOGGER.info("[roomgen] poolrooms entry prewarm started for {}", player.m_7755_().getString());
        return true;
    }

    /**
     * prewarm runs on every such tick, but each of its steps returns early once its work is done,
     * so repeats only pick up new work such as newly planned exit anchors. An entry whose player
     * has left the player list is dropped silently. A completed entry is removed before
     * completeEntry runs, so a failed completion is not retried.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        prewarm(server);

        Iterator<Map.Entry<UUID, PendingEntry>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            PendingEntry entry = it.next().getValue();
            entry.ticksWaiting++;
            ServerPlayer player = server.m_6846_().m_11259_(entry.playerId);
            if (player == null) {
                it.remove();
                continue;
            }
            if (shouldComplete(server, entry)) {
                it.remove();
                completeEntry(player);
            }
        }
    }

    /**
     * The maximum wait overrides everything. With min 20 and max 200, an entry is never ready at
     * tick 10, is checked at tick 50, and completes at tick 200 even if nothing is ready. Between
     * the two limits it needs the level, ready chunks at the resolved grid origin, at least one
     * planned exit and a ready starting pool at DEFAULT_SPAWN_ANCHOR.
     */
    private static boolean shouldComplete(MinecraftServer server, PendingEntry entry) {
        int minTicks = RoomgenConfig.POOLROOMS_ENTRY_PREWARM_MIN_TICKS.get();
        int maxTicks = RoomgenConfig.POOLROOMS_ENTRY_PREWARM_MAX_TICKS.get();
        if (entry.ticksWaiting >= maxTicks) {
            return true;
        }
        if (entry.ticksWaiting < minTicks) {
            return false;
        }
        ServerLevel level = server.m_129880_(POOLROOMS_LEVEL);
        if (level == null) {
            return false;
        }
        BlockPos spawn = PoolroomsSpawn.resolveGridOrigin(level);
        if (!ChunkLoadHelper.areChunksReady(level, spawn)) {
            return false;
        }
        PoolroomsGenState state = PoolroomsGenState.get(level);
        if (!state.hasExitPlan()) {
            return false;
        }
        return isStartingPoolReady(level, DEFAULT_SPAWN_ANCHOR);
    }

    /**
     * A room registered at the anchor counts as ready, and one still in the placement queue does
     * not. Otherwise only ROOM_NODE at the anchor passes; SPAWN_NODE or any other block fails.
     */
    private static boolean isStartingPoolReady(ServerLevel level, BlockPos spawn) {
        if (PlacedRoomRegistry.INSTANCE.hasAt(spawn, level.m_46472_())) {
            return true;
        }
        if (PlacementQueue.isNodePending(level, spawn)) {
            return false;
        }
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(level.m_8055_(spawn).m_60734_());
        return ROOM_NODE.equals(id);
    }

    /**
     * Order matters. Seeding first lets onStartingPoolPlaced record the grid origin before
     * resolveGridOrigin reads it. Planning exits before prefetchRegions lets their anchors be
     * forceloaded in the same call. Returns quietly while the poolrooms level is not loaded.
     */
    static void prewarm(MinecraftServer server) {
        ServerLevel level = server.m_129880_(POOLROOMS_LEVEL);
        if (level == null) {
            return;
        }
        ensureSpawnSeeded(level);
        BlockPos origin = PoolroomsSpawn.resolveGridOrigin(level);
        PoolExitPlanner.ensurePlanned(level);
        prefetchRegions(server, level, origin);
        queueStartingPool(level, DEFAULT_SPAWN_ANCHOR);

        // The flag is set before the warmup runs, so a warmup that throws is logged and never
        // tried again; catching Throwable keeps the failure out of the tick.
        if (!templatesWarmed) {
            templatesWarmed = true;
            try {
                StructureLoader.warmupCommonRooms(level);
            } catch (Throwable t) {
                LOGGER.warn("[roomgen] poolrooms template warmup failed", t);
            }
        }
    }

    /**
     * Skips seeding when the anchor already holds a spawn or room node, which makes each prewarm
     * after the first cheap.
     */
    private static void ensureSpawnSeeded(ServerLevel level) {
        BlockPos anchor = DEFAULT_SPAWN_ANCHOR;
        ResourceLocation current = ForgeRegistries.BLOCKS.getKey(level.m_8055_(anchor).m_60734_());
        if (SPAWN_NODE.equals(current) || ROOM_NODE.equals(current)) {
            return;
        }

        BlockState spawnNode = ForgeRegistries.BLOCKS.getValue(SPAWN_NODE).m_49966_();
        BlockState connector = ForgeRegistries.BLOCKS.getValue(CONNECTOR).m_49966_();
        // If either registry state fails m_60795_, nothing is placed, and the warning repeats on
        // every prewarm call until the node appears.
        if (spawnNode.m_60795_() || connector.m_60795_()) {
            LOGGER.warn("[roomgen] poolrooms spawn blocks missing from registry — KubeJS must seed the node");
            return;
        }

        // The spawn node goes at the anchor, with one connector 22 blocks out on each of four
        // sides, each given its own horizontal facing.
        level.m_7731_(anchor, spawnNode, 3);
        level.m_7731_(anchor.m_122013_(22), connector.m_61124_(BlockStateProperties.f_61374_, Direction.NORTH), 3);
        level.m_7731_(anchor.m_122020_(22), connector.m_61124_(BlockStateProperties.f_61374_, Direction.SOUTH), 3);
        level.m_7731_(anchor.m_122025_(22), connector.m_61124_(BlockStateProperties.f_61374_, Direction.WEST), 3);
        level.m_7731_(anchor.m_122030_(22), connector.m_61124_(BlockStateProperties.f_61374_, Direction.EAST), 3);
        // Falls back to y 48 without a dimension profile; this becomes the y of the recorded grid
        // origin.
        int yBottom = DimensionProfileRegistry.get("backrooms:poolrooms")
                .map(DimensionProfile::yBottom)
                .orElse(48);
        PoolroomsSpawn.onStartingPoolPlaced(level, anchor, yBottom);
        LOGGER.info("[roomgen] poolrooms entry prewarm seeded spawn node at {}", anchor);
    }

    /**
     * The spawn area uses the spawn radius and each planned exit anchor uses the exit radius.
     * Anchors planned later are picked up on later calls because ensureForceload skips regions it
     * has already handled.
     */
    private static void prefetchRegions(MinecraftServer server, ServerLevel level, BlockPos origin) {
        int spawnRadius = RoomgenConfig.POOLROOMS_ENTRY_SPAWN_CHUNK_RADIUS.get();
        int exitRadius = RoomgenConfig.POOLROOMS_ENTRY_EXIT_CHUNK_RADIUS.get();

        ensureForceload(server, level, origin, spawnRadius);
        ChunkLoadHelper.acquire(level, origin);

        PoolroomsGenState state = PoolroomsGenState.get(level);
        for (BlockPos exit : state.allPlannedAnchors()) {
            ensureForceload(server, level, exit, exitRadius);
            ChunkLoadHelper.acquire(level, exit);
        }
    }

    /**
     * Converts the anchor to chunk coordinates with an arithmetic shift, which floors negatives (x
     * -1 gives chunk -1). It then forceloads the square of chunks within chunkRadius, with the
     * corners given as block coordinates. Example: x 50, z 0 and radius 2 give chunk 3, 0 and
     * corners 16 -32 80 32. The key is recorded before the command runs, and the command's result
     * is not checked.
     */
    private static void ensureForceload(MinecraftServer server, ServerLevel level, BlockPos anchor, int chunkRadius) {
        int cx = anchor.m_123341_() >> 4;
        int cz = anchor.m_123343_() >> 4;
        long key = regionKey(level, cx, cz, chunkRadius);
        if (!FORCELOADED_REGIONS.add(key)) {
            return;
        }
        CommandSourceStack source = server.m_129893_();
        String dim = level.m_46472_().m_135782_().toString();
        server.m_129892_().m_230957_(source, String.format(
                "execute in %s run forceload add %d %d %d %d",
                dim,
                (cx - chunkRadius) << 4,
                (cz - chunkRadius) << 4,
                (cx + chunkRadius) << 4,
                (cz + chunkRadius) << 4));
    }

    // Packs dimension, region corner and radius into a key so each region is forceloaded once.
    private static long regionKey(ServerLevel level, int cx, int cz, int radius) {
        // The dimension id hash fills the upper 32 bits. The corner chunk x, masked to 16 bits,
        // sits in bits 16 to 31. The corner chunk z, masked to 16 bits, is XORed with the radius's
        // low 8 bits in the bottom bits. For cx 3, cz 0 and radius 2 the low half is 0x1FFFC.
        return ((long) level.m_46472_().m_135782_().toString().hashCode() << 32)
                ^ ((cx - radius) & 0xFFFFL) << 16
                ^ (cz - radius) & 0xFFFFL ^ (radius & 0xFFL);
    }

    /**
     * Enqueues the starting pool only when no room is registered at the anchor, none is queued
     * there, and the anchor still holds SPAWN_NODE. The node y comes from the dimension profile
     * and defaults to 48.
     */
    private static void queueStartingPool(ServerLevel level, BlockPos anchor) {
        if (PlacedRoomRegistry.INSTANCE.hasAt(anchor, level.m_46472_())) {
            return;
        }
        if (PlacementQueue.isNodePending(level, anchor)) {
            return;
        }
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(level.m_8055_(anchor).m_60734_());
        if (!SPAWN_NODE.equals(id)) {
            return;
        }
        int nodeY = DimensionProfileRegistry.get("backrooms:poolrooms")
                .map(DimensionProfile::nodeY)
                .orElse(48);
        PlacementQueue.enqueueSpawn(level, "backrooms:poolrooms",
                anchor.m_123341_(), nodeY, anchor.m_123343_(),
                "starting_pool", 1, new CompoundTag());
    }

    /**
     * If the level is gone, the player stays put and, with the entry already removed, the entry is
     * not retried. On success the player is sent to the TELEPORT_* point, the entry sounds play
     * there and compasses are tagged.
     */
    private static void completeEntry(ServerPlayer player) {
        ServerLevel poolrooms = player.m_20194_().m_129880_(POOLROOMS_LEVEL);
        if (poolrooms == null) {
            LOGGER.warn("[roomgen] poolrooms level unavailable — aborting entry for {}", player.m_7755_().getString());
            return;
        }
        player.m_8999_(poolrooms, TELEPORT_X, TELEPORT_Y, TELEPORT_Z, TELEPORT_YAW, 0.0f);
        playEntrySounds(poolrooms, TELEPORT_X, TELEPORT_Y, TELEPORT_Z);
        tagCompasses(player, poolrooms);
        LOGGER.info("[roomgen] poolrooms entry complete for {}", player.m_7755_().getString());
    }

    private static void playEntrySounds(ServerLevel level, double x, double y, double z) {
        // Sounds play at the block containing the arrival point with a null player argument; the
        // last sound is issued five times at volume 35.
        BlockPos pos = BlockPos.m_274561_(x, y, z);
        level.m_5594_(null, pos, SoundEvents.f_12277_, SoundSource.BLOCKS, 1.0f, 0.0f);
        level.m_5594_(null, pos, SoundEvents.f_12277_, SoundSource.BLOCKS, 1.0f, 1.0f);
        level.m_5594_(null, pos, SoundEvents.f_12537_, SoundSource.BLOCKS, 1.0f, 0.0f);
        for (int i = 0; i < 5; i++) {
            level.m_5594_(null, pos, SoundEvents.f_11689_.m_203334_(), SoundSource.BLOCKS, 35.0f, 0.0f);
        }
    }

    /**
     * Planning is ensured first so that a target exists where possible. The target is the nearest
     * planned exit, or else the nearest placed one, measured from the player's current position.
     * Every matching stack in f_35974_ is tagged, and none is tagged when there is no target.
     */
    private static void tagCompasses(ServerPlayer player, ServerLevel level) {
        if (!RoomgenConfig.POOL_EXIT_COMPASS_LOOT.get()) {
            return;
        }
        PoolExitPlanner.ensurePlanned(level);
        int yBottom = DimensionProfileRegistry.get(level.m_46472_().m_135782_()).map(DimensionProfile::yBottom).orElse(48);
        BlockPos target = PoolroomsGenState.get(level).nearestCompassTarget(player.m_20183_(), yBottom);
        if (target == null) {
            return;
        }
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(Items.f_42522_)) {
                PoolExitCompass.tagToExit(stack, level, target);
            }
        }
    }

    /**
     * Per-player wait counter; ticksWaiting is changed only in onServerTick.
     */
    private static final class PendingEntry {
        private final UUID playerId;
        private int ticksWaiting;

        private PendingEntry(UUID playerId) {
            this.playerId = playerId;
        }
    }
}
