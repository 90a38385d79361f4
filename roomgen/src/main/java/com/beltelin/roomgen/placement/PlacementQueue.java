/*
 * Queues room placements for each level, deduplicates them by a per-position key, and drains them
 * under a per-tick count and time budget, placing each structure in resumable steps. The enqueue
 * methods claim a pending key, push a PlacementTask into the level's priority heap and may
 * prefetch chunks. tick runs maintenance (timeouts, culling and capping, requeue of claimed but
 * unqueued rooms) at most every 20 steps of the m_46467_ counter. It then polls tasks, waits for
 * chunks and calls IncrementalStructurePlacer until a task completes, fails or needs another tick.
 * Static maps keyed by taskKey hold the claims, their metadata and start values, the queued-key
 * mirror and the active-placement count, and every state change must keep them in step with the
 * heaps. Completed rooms become room node blocks with rewritten block entity data; failed,
 * timed-out, culled or dropped rooms get a roomgen_fallback flag in their block entity data.
 */
package com.beltelin.roomgen.placement;

import com.beltelin.roomgen.RoomgenDebug;
import com.beltelin.roomgen.compat.DimensionProfile;
import com.beltelin.roomgen.compat.DimensionProfileRegistry;
import com.beltelin.roomgen.compat.PoolroomsGenState;
import com.beltelin.roomgen.compat.PoolroomsSpawn;
import com.beltelin.roomgen.compat.StartingRooms;
import com.beltelin.roomgen.config.RoomgenConfig;
import com.beltelin.roomgen.integration.RoomgenBridge;
import com.beltelin.roomgen.perf.RoomgenDiagnostics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Per-level room placement queue with incremental, tick-budgeted processing.
 *
 * Handles pending dedup, timeout fallback to KubeJS, queue drain, chunk warmup,
 * incremental structure placement, and finalization.
 */
public final class PlacementQueue {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Block set at the anchor when a room completes; completeTask resolves it from the Forge block
     * registry each time and treats a null result as a failed placement.
     */
    private static final ResourceLocation ROOM_NODE_BLOCK = new ResourceLocation("kubejs", "room_node_block");

    /**
     * One priority heap per level, keyed by the level's ResourceLocation; PriorityQueue polls the
     * lowest priorityScore first, so nearer and more in-view anchors run sooner.
     */
    private static final Map<ResourceLocation, PriorityQueue<PlacementTask>> QUEUES = new ConcurrentHashMap<>();
    /**
     * Keys claimed by this queue, from enqueue until completion, failure, timeout, cull or cap
     * drop; a key can be claimed without sitting in any heap (after deferForRetry, for example)
     * and is then requeued by requeueNearbyPending or expired by checkPendingTimeouts.
     */
    private static final Set<Long> PENDING = ConcurrentHashMap.newKeySet();
    /**
     * m_46467_ value at the moment each claim was tracked; checkPendingTimeouts and the
     * oldest-pending queries measure age from it.
     */
    private static final Map<Long, Long> PENDING_SINCE = new ConcurrentHashMap<>();
    /**
     * Everything needed to rebuild a task from a bare claim or to write its fallback flag after a
     * timeout, cull or drop.
     */
    private static final Map<Long, PendingMeta> PENDING_META = new ConcurrentHashMap<>();
    /**
     * Chunk-not-ready deferrals per key; bumped each time a polled task's chunks are not ready,
     * removed once they are or when the task leaves the queue.
     */
    private static final Map<Long, Integer> CHUNK_DEFER_COUNTS = new ConcurrentHashMap<>();
    /**
     * Tasks that have started placing and not finished: incremented when a fresh task first goes
     * to processTask, decremented on a final result or through dropActiveIfInProgress, and
     * compared with the global limit before a new task starts.
     */
    private static final AtomicInteger ACTIVE_PLACEMENTS = new AtomicInteger(0);
    /**
     * Mirror of heap membership so duplicate checks need no heap scan; each path that polls a task
     * removes its key, and each path that puts a task back re-adds it.
     */
    private static final Set<Long> QUEUED_KEYS = ConcurrentHashMap.newKeySet();
    /**
     * Last m_46467_ value at which tick ran maintenance for each level.
     */
    private static final Map<ResourceLocation, Long> LAST_MAINTENANCE_TICK = new ConcurrentHashMap<>();

    private PlacementQueue() {
    }

    /**
     * Drops all queue, claim and tracking state for every level and zeroes the active count.
     */
    public static void clearAll() {
        QUEUES.clear();
        PENDING.clear();
        PENDING_SINCE.clear();
        PENDING_META.clear();
        CHUNK_DEFER_COUNTS.clear();
        QUEUED_KEYS.clear();
        LAST_MAINTENANCE_TICK.clear();
        ACTIVE_PLACEMENTS.set(0);
    }

    /**
     * Undoes the bookkeeping of a task that holds a placement state by freeing its active slot and
     * releasing the chunks acquired for its room size; unstarted tasks hold neither, so they
     * return at once.
     */
    private static void dropActiveIfInProgress(PlacementTask task) {
        if (task == null || task.placementState() == null) {
            return;
        }
        ACTIVE_PLACEMENTS.decrementAndGet();
        Vec3i size = StructureLoader.getRoomSize(task.level(), task.roomName());
        ChunkLoadHelper.release(task.level(), task.anchor(), size);
    }

    /**
     * Accepts a layered room only for slice 1 and a known dimension profile; true means this queue
     * now handles the anchor (newly queued, already queued or requeued from an existing claim),
     * false means it was skipped, deferred by the cap or refused a claim.
     */
    public static boolean enqueueLayered(
            ServerLevel level,
            String dimensionId,
            int x,
            int y,
            int z,
            String room,
            int slice,
            boolean panelCutout,
            CompoundTag preservedData
    ) {
        if (room == null || room.isEmpty()) {
            RoomgenDebug.log(LOGGER, "layered enqueue skip: empty room at {}, {}, {}", x, y, z);
            return false;
        }
        if (slice != 1) {
            return false;
        }

        Optional<DimensionProfile> profileOpt = DimensionProfileRegistry.get(dimensionId);
        if (profileOpt.isEmpty()) {
            RoomgenDebug.log(LOGGER, "layered enqueue skip: unknown dimension '{}'", dimensionId);
            return false;
        }

        BlockPos anchor = new BlockPos(x, y, z);
        // Checked before the cap, so a repeat request for an already queued anchor is accepted
        // even while the heap is full.
        if (isQueued(level, anchor)) {
            logDedupConsumed(anchor, level, room);
            return true;
        }
        // At the cap the room is not queued, but its key is still claimed and tracked so a later
        // maintenance pass can requeue it near a player or expire it into fallback; the caller
        // still gets false.
        if (queueFor(level).size() >= RoomgenConfig.MAX_PENDING_ROOMS.get()) {
            deferForRetry(level, anchor, room, preservedData, panelCutout, false, "queue cap full");
            RoomgenDebug.log(LOGGER, "queue cap reached at {} — deferred for retry", anchor);
            RoomgenDiagnostics.onRejected();
            return false;
        }
        long key = taskKey(level, anchor);
        // Can return true without a new claim when the key was already claimed and found queued or
        // was just requeued; the isQueued check below keeps a second task for the same anchor out
        // of the heap.
        if (!tryAcquirePending(level, anchor, key, room)) {
            RoomgenDiagnostics.onRejected();
            return false;
        }
        if (isQueued(level, anchor)) {
            return true; // requeued from its pending entry
        }

        // Example: nearest-player distSq 400, a player facing the anchor head on and
        // HEADING_PRIORITY_WEIGHT 100 give 400 - 100 = 300.
        double priority = computePriorityScore(level, anchor);
        // The task and the pending metadata each get their own copyTag result, and the null
        // placement state marks the task as not yet started.
        queueFor(level).add(new PlacementTask(level, anchor, profileOpt.get(), room, panelCutout, false,
                copyTag(preservedData), null, priority));
        QUEUED_KEYS.add(key);
        trackPending(level, key, anchor, room, copyTag(preservedData), false, panelCutout);
        prefetchChunks(level, anchor, room);
        RoomgenDiagnostics.onEnqueued();
        LOGGER.info("[roomgen] layered queued room={} at {} depth={}", room, anchor, queueFor(level).size());
        return true;
    }

    /**
     * Spawn counterpart of enqueueLayered with the same slice, profile, dedup, cap and claim
     * rules; the task is marked spawnMode without panel cutout, and a null or empty room becomes
     * the dimension's starting room.
     */
    public static boolean enqueueSpawn(
            ServerLevel level,
            String dimensionId,
            int x,
            int y,
            int z,
            String room,
            int spawnSlice,
            CompoundTag preservedData
    ) {
        if (spawnSlice != 1) {
            return false;
        }

        Optional<DimensionProfile> profileOpt = DimensionProfileRegistry.get(dimensionId);
        if (profileOpt.isEmpty()) {
            RoomgenDebug.log(LOGGER, "spawn enqueue skip: unknown dimension '{}'", dimensionId);
            return false;
        }

        // The substituted name is used for the task, the claim and the pending metadata alike, so
        // a later requeue or timeout refers to the starting room too.
        String effectiveRoom = room != null && !room.isEmpty() ? room : StartingRooms.forDimension(dimensionId);
        BlockPos anchor = new BlockPos(x, y, z);
        if (isQueued(level, anchor)) {
            logDedupConsumed(anchor, level, effectiveRoom);
            return true;
        }
        if (queueFor(level).size() >= RoomgenConfig.MAX_PENDING_ROOMS.get()) {
            deferForRetry(level, anchor, effectiveRoom, preservedData, false, true, "queue cap full");
            RoomgenDebug.log(LOGGER, "queue cap reached at {} — deferred for retry", anchor);
            RoomgenDiagnostics.onRejected();
            return false;
        }
        long key = taskKey(level, anchor);
        if (!tryAcquirePending(level, anchor, key, effectiveRoom)) {
            RoomgenDiagnostics.onRejected();
            return false;
        }
        if (isQueued(level, anchor)) {
            return true; // requeued from its pending entry
        }

        double priority = computePriorityScore(level, anchor);
        queueFor(level).add(new PlacementTask(level, anchor, profileOpt.get(), effectiveRoom, false, true,
                copyTag(preservedData), null, priority));
        QUEUED_KEYS.add(key);
        trackPending(level, key, anchor, effectiveRoom, copyTag(preservedData), true, false);
        prefetchChunks(level, anchor, effectiveRoom);
        RoomgenDiagnostics.onEnqueued();
        LOGGER.info("[roomgen] spawn queued room={} at {} depth={}", effectiveRoom, anchor, queueFor(level).size());
        return true;
    }

    /**
     * Runs per level: chunk helper upkeep, throttled maintenance, then a drain loop bounded by
     * ROOMS_PER_TICK completed rooms and by the nanosecond budget measured from the caller's
     * budgetStartNs.
     */
    public static void tick(ServerLevel level, long budgetStartNs, long budgetNs) {
        ChunkLoadHelper.tick(level);

        long gameTime = level.m_46467_();
        Long last = LAST_MAINTENANCE_TICK.get(level.m_46472_().m_135782_());
        // Maintenance runs on the first call seen for a level and then whenever the counter has
        // moved at least 20 since the last run; with last 100, a value of 119 skips and 120 runs.
        // Timeouts run first, so expired claims are not requeued in the same pass.
        if (last == null || gameTime - last >= 20L) {
            LAST_MAINTENANCE_TICK.put(level.m_46472_().m_135782_(), gameTime);
            checkPendingTimeouts(level);
            cullCapAndReprioritize(level);
            requeueNearbyPending(level);
        }

        PriorityQueue<PlacementTask> queue = queueFor(level);
        if (queue.isEmpty()) {
            return;
        }

        if (RoomgenConfig.LOG_QUEUE_DEPTH.get() || RoomgenDebug.isEnabled()) {
            LOGGER.info("[roomgen] queue depth {} in {}", queue.size(), level.m_46472_().m_135782_());
        }

        int roomsDone = 0;
        // The time check runs before each poll, so once the budget is spent the remaining tasks
        // wait for the next call; failed rooms do not count toward ROOMS_PER_TICK.
        while (!queue.isEmpty() && roomsDone < RoomgenConfig.ROOMS_PER_TICK.get()
                && System.nanoTime() - budgetStartNs <= budgetNs) {
            PlacementTask task = queue.poll();
            if (task == null) {
                break;
            }

            long key = taskKey(level, task.anchor());
            // The key leaves the mirror while the task is out of the heap; each branch below that
            // returns the task adds the key back.
            QUEUED_KEYS.remove(key);

            boolean continuing = task.placementState() != null;
            // Only fresh tasks are held back by the global limit; a task already mid-placement
            // always continues so partly built rooms can finish. The held task goes back unchanged
            // and the loop ends for this call.
            if (!continuing && ACTIVE_PLACEMENTS.get() >= RoomgenConfig.globalPlacementQueueLimit()) {
                queue.add(task);
                QUEUED_KEYS.add(key);
                break;
            }

            Vec3i roomSize = StructureLoader.getRoomSize(level, task.roomName());
            // When chunks are not ready the task goes back and the whole drain stops rather than
            // trying lower-priority tasks; in-progress tasks take an active acquisition, fresh
            // ones force-load only when FORCE_LOAD_CHUNKS is on.
            if (!ChunkLoadHelper.areChunksReady(level, task.anchor(), roomSize)) {
                if (continuing) {
                    ChunkLoadHelper.acquireActive(level, task.anchor(), roomSize);
                } else if (RoomgenConfig.FORCE_LOAD_CHUNKS.get()) {
                    ChunkLoadHelper.acquire(level, task.anchor(), roomSize);
                }
                queue.add(task);
                QUEUED_KEYS.add(key);
                CHUNK_DEFER_COUNTS.merge(key, 1, Integer::sum);
                RoomgenDiagnostics.onChunkDefer();
                RoomgenDebug.log(LOGGER, "defer {} at {} - chunks loading", task.roomName(), task.anchor());
                break;
            }
            CHUNK_DEFER_COUNTS.remove(key);

            if (!continuing) {
                // The active slot is taken once per task, on its first step; continuing steps
                // already hold it.
                ACTIVE_PLACEMENTS.incrementAndGet();
            }

            long start = System.nanoTime();
            // processTask receives the same budget window, so a large room can stop part way and
            // report IN_PROGRESS with the state to resume from.
            ProcessOutcome outcome = processTask(task, budgetStartNs, budgetNs);
            long elapsedMs = (System.nanoTime() - start) / 1_000_000L;
            if (RoomgenConfig.LOG_PLACEMENT_MS.get() || RoomgenDebug.isEnabled()) {
                LOGGER.info(
                        "[roomgen] placed {} at {} in {}ms result={}",
                        task.roomName(),
                        task.anchor(),
                        elapsedMs,
                        outcome.result);
            }

            // Unfinished work goes back with its new state and unchanged score, keeping its active
            // slot, claim and chunk acquisition, and the loop ends for this call.
            if (outcome.result == PlacementResult.IN_PROGRESS) {
                queue.add(task.withPlacementState(outcome.state));
                QUEUED_KEYS.add(key);
                break;
            }

            // From here the result is final, so the active slot, claim and tracking are dropped
            // before completion or failure handling; completeTask's own failure path therefore
            // leaves them alone.
            ACTIVE_PLACEMENTS.decrementAndGet();
            PENDING.remove(key);
            clearPendingTracking(key);

            if (outcome.result == PlacementResult.COMPLETE) {
                // Chunks are released only after completeTask, so its block, block entity,
                // connector and relight work runs while the room's chunks are still held.
                completeTask(task);
                ChunkLoadHelper.release(level, task.anchor(), roomSize);
                roomsDone++;
                continue;
            }

            // Any result other than COMPLETE or IN_PROGRESS is handled as a failure and written
            // back as a fallback.
            ChunkLoadHelper.release(level, task.anchor(), roomSize);
            releaseFailedTask(task);
        }
    }

    /**
     * Total tasks across every level's heap, including ones waiting to resume.
     */
    public static int queueDepth() {
        return QUEUES.values().stream().mapToInt(PriorityQueue::size).sum();
    }

    public static int activePlacementCount() {
        return ACTIVE_PLACEMENTS.get();
    }

    /**
     * True for claimed anchors whether or not they currently sit in a heap.
     */
    public static boolean isNodePending(ServerLevel level, BlockPos anchor) {
        return PENDING.contains(taskKey(level, anchor));
    }

    public static int pendingCount() {
        return PENDING.size();
    }

    /**
     * Anchor of the claim with the smallest tracked m_46467_ value across all levels, or null when
     * nothing is tracked or its metadata is gone.
     */
    public static BlockPos oldestPendingAnchor() {
        Map.Entry<Long, Long> oldest = oldestPendingEntry();
        if (oldest == null) {
            return null;
        }
        PendingMeta meta = PENDING_META.get(oldest.getKey());
        return meta == null ? null : meta.anchor;
    }

    /**
     * Age of that same claim, measured against its own level's m_46467_ value; -1 means no tracked
     * claim or missing metadata.
     */
    public static long oldestPendingAgeTicks() {
        Map.Entry<Long, Long> oldest = oldestPendingEntry();
        if (oldest == null) {
            return -1L;
        }
        PendingMeta meta = PENDING_META.get(oldest.getKey());
        if (meta == null) {
            return -1L;
        }
        return meta.level.m_46467_() - oldest.getValue();
    }

    /**
     * Linear scan over all tracked claims; on ties the entry met first in map iteration order is
     * kept.
     */
    private static Map.Entry<Long, Long> oldestPendingEntry() {
        Map.Entry<Long, Long> oldest = null;
        for (Map.Entry<Long, Long> entry : PENDING_SINCE.entrySet()) {
            if (oldest == null || entry.getValue() < oldest.getValue()) {
                oldest = entry;
            }
        }
        return oldest;
    }

    /**
     * Acquires chunks at enqueue time only when force-loading is on and a player is within
     * CULLING_RADIUS; a radius of 64 gives a threshold of 4096, so a nearest distSq of 5000 skips
     * the prefetch.
     */
    private static void prefetchChunks(ServerLevel level, BlockPos anchor, String roomName) {
        if (!RoomgenConfig.FORCE_LOAD_CHUNKS.get()) {
            return;
        }
        double cullRadiusSq = RoomgenConfig.CULLING_RADIUS.get() * RoomgenConfig.CULLING_RADIUS.get();
        if (nearestPlayerDistanceSq(level, anchor) > cullRadiusSq) {
            return;
        }
        Vec3i roomSize = StructureLoader.getRoomSize(level, roomName);
        ChunkLoadHelper.acquire(level, anchor, roomSize);
    }

    private static boolean isQueued(ServerLevel level, BlockPos anchor) {
        return QUEUED_KEYS.contains(taskKey(level, anchor));
    }

    private static void logDedupConsumed(BlockPos anchor, ServerLevel level, String room) {
        RoomgenDebug.log(
                LOGGER,
                "dedup consume at {} room={} queue={} — Java already handling",
                anchor,
                room,
                queueFor(level).size());
    }

    /**
     * A first claim returns true outright. With the key already claimed, true means the request
     * was absorbed by an existing queued or requeued task with no new claim; false comes only
     * when, after the stale claim is wiped, the key reappears before PENDING.add.
     */
    private static boolean tryAcquirePending(ServerLevel level, BlockPos anchor, long key, String room) {
        if (PENDING.add(key)) {
            return true;
        }
        // Key claimed but not queued: try to requeue it, otherwise clear the stale claim and take it over.
        if (!isQueued(level, anchor) && !tryRequeuePendingAt(level, anchor, "dedup_requeue")) {
            LOGGER.warn("[roomgen] stale pending at {} room={} — clearing for KubeJS fallback", anchor, room);
            PENDING.remove(key);
            clearPendingTracking(key);
            return PENDING.add(key);
        }
        logDedupConsumed(anchor, level, room);
        return true;
    }

    /**
     * Records or overwrites the claim's start value and metadata, so a repeat call for the same
     * key restarts its timeout.
     */
    private static void trackPending(
            ServerLevel level,
            long key,
            BlockPos anchor,
            String room,
            CompoundTag data,
            boolean spawnMode,
            boolean panelCutout
    ) {
        PENDING_SINCE.put(key, level.m_46467_());
        PENDING_META.put(key, new PendingMeta(level, anchor, room, data, spawnMode, panelCutout));
    }

    private static void clearPendingTracking(long key) {
        PENDING_SINCE.remove(key);
        PENDING_META.remove(key);
    }

    /**
     * Expires this level's claims whose age has reached PENDING_TIMEOUT_TICKS; with timeout 600,
     * since 1000 and now 1600 the age is 600, not below 600, so the claim expires. Claims without
     * metadata or from another level are skipped.
     */
    private static void checkPendingTimeouts(ServerLevel level) {
        long now = level.m_46467_();
        int timeout = RoomgenConfig.PENDING_TIMEOUT_TICKS.get();
        var it = PENDING_SINCE.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            long key = entry.getKey();
            long since = entry.getValue();
            PendingMeta meta = PENDING_META.get(key);
            if (meta == null || meta.level != level) {
                continue;
            }
            if (now - since < timeout) {
                continue;
            }

            // Removal from PENDING_SINCE goes through the entry iterator to keep the loop valid;
            // every other trace of the key, including a queued or mid-placement task, is cleared
            // before the fallback flag is written.
            PENDING.remove(key);
            it.remove();
            PENDING_META.remove(key);
            CHUNK_DEFER_COUNTS.remove(key);
            removeTaskFromQueue(level, meta.anchor);
            FeatureNodeResolver.discardPending(level, meta.anchor);
            StructureLoader.releaseRoom(meta.roomName);

            LOGGER.warn(
                    "[roomgen] pending timeout at {} room={} after {} ticks - falling back to KubeJS",
                    meta.anchor,
                    meta.roomName,
                    now - since);
            flagFallback(meta);
        }
    }

    /**
     * Removes each queued task at this anchor, keeping the key mirror, active count, chunk
     * acquisitions and defer counts in step for each one.
     */
    private static void removeTaskFromQueue(ServerLevel level, BlockPos anchor) {
        queueFor(level).removeIf(task -> {
            if (task.anchor().equals(anchor)) {
                long key = taskKey(level, task.anchor());
                QUEUED_KEYS.remove(key);
                dropActiveIfInProgress(task);
                CHUNK_DEFER_COUNTS.remove(key);
                return true;
            }
            return false;
        });
    }

    /**
     * Used when the heap is full: claims and tracks the anchor without queueing it, then records
     * the reason; when tryAcquirePending absorbs the request as already handled, the tracking is
     * rewritten and its timeout restarts.
     */
    private static void deferForRetry(
            ServerLevel level,
            BlockPos anchor,
            String room,
            CompoundTag preservedData,
            boolean panelCutout,
            boolean spawnMode,
            String reason
    ) {
        long key = taskKey(level, anchor);
        if (tryAcquirePending(level, anchor, key, room)) {
            trackPending(level, key, anchor, room, copyTag(preservedData), spawnMode, panelCutout);
        }
        PlacementFailureLog.INSTANCE.record(anchor, room, reason);
    }

    /**
     * Writes roomgen_fallback=true into the block entity at the anchor, on top of the preserved
     * data kept in the metadata.
     */
    private static void flagFallback(PendingMeta meta) {
        CompoundTag data = copyTag(meta.preservedData);
        data.m_128379_("roomgen_fallback", true);
        applyBlockEntityData(meta.level, meta.anchor, data);
    }

    /**
     * Creates the level's heap on first use; scores are fixed when a task is inserted and decide
     * poll order until the heap is rebuilt.
     */
    private static PriorityQueue<PlacementTask> queueFor(ServerLevel level) {
        return QUEUES.computeIfAbsent(
                level.m_46472_().m_135782_(),
                id -> new PriorityQueue<>(Comparator.comparingDouble(PlacementTask::priorityScore)));
    }

    /**
     * Rebuilds the level's heap: drains it, drops unstarted tasks beyond pendingWorkRadius of the
     * nearest player, rescores the rest, then trims the worst-scored unstarted tasks until at most
     * MAX_PENDING_ROOMS remain. It is skipped while the level has no players, so queued work is
     * not culled with nobody present.
     */
    private static void cullCapAndReprioritize(ServerLevel level) {
        PriorityQueue<PlacementTask> queue = queueFor(level);
        if (queue.isEmpty()) {
            return;
        }
        if (level.m_6907_().isEmpty()) {
            return;
        }

        double workRadius = pendingWorkRadius();
        double cullRadiusSq = workRadius * workRadius;
        int maxPending = RoomgenConfig.MAX_PENDING_ROOMS.get();
        ArrayList<PlacementTask> kept = new ArrayList<>();
        ArrayList<Long> drainedKeys = new ArrayList<>();

        while (!queue.isEmpty()) {
            PlacementTask task = queue.poll();
            long key = taskKey(level, task.anchor());
            drainedKeys.add(key);

            if (task.placementState() != null) {
                // In-progress structures are never culled or dropped, so their pending key stays claimed.
                kept.add(task);
                continue;
            }

            double distSq = nearestPlayerDistanceSq(level, task.anchor());
            if (distSq > cullRadiusSq) {
                dropActiveIfInProgress(task);
                CHUNK_DEFER_COUNTS.remove(key);
                // Fallback is written only when the task still holds a claim; the task leaves the
                // heap either way.
                if (PENDING.contains(key)) {
                    PENDING.remove(key);
                    clearPendingTracking(key);
                    FeatureNodeResolver.discardPending(level, task.anchor());
                    StructureLoader.releaseRoom(task.roomName());
                    flagFallback(new PendingMeta(task.level(), task.anchor(), task.roomName(),
                            task.preservedData(), task.spawnMode(), task.panelCutout()));
                }
                RoomgenDebug.log(LOGGER, "culled {} at {} (distSq={}) — KubeJS fallback",
                        task.roomName(), task.anchor(), distSq);
                continue;
            }

            // withPriority builds a new record, because the heap orders a task only when it is
            // inserted and a score changed in place would break its ordering.
            kept.add(task.withPriority(computePriorityScore(level, task.anchor())));
        }

        // Sorted ascending, so the scan from the end finds the worst-scored unstarted task; cap 2
        // with scores 10, 50 (in progress) and 90 drops 90 and keeps 10 and 50.
        kept.sort(Comparator.comparingDouble(PlacementTask::priorityScore));
        // If every remaining task is in progress, dropIndex stays -1 and the list can stay above
        // the cap.
        while (kept.size() > maxPending) {
            int dropIndex = -1;
            for (int i = kept.size() - 1; i >= 0; i--) {
                if (kept.get(i).placementState() == null) {
                    dropIndex = i;
                    break;
                }
            }
            if (dropIndex < 0) {
                break;
            }
            PlacementTask dropped = kept.remove(dropIndex);
            long key = taskKey(level, dropped.anchor());
            dropActiveIfInProgress(dropped);
            CHUNK_DEFER_COUNTS.remove(key);
            PENDING.remove(key);
            clearPendingTracking(key);
            FeatureNodeResolver.discardPending(level, dropped.anchor());
            StructureLoader.releaseRoom(dropped.roomName());
            flagFallback(new PendingMeta(dropped.level(), dropped.anchor(), dropped.roomName(),
                    dropped.preservedData(), dropped.spawnMode(), dropped.panelCutout()));
            RoomgenDebug.log(LOGGER, "dropped {} at {} — queue cap {} (KubeJS fallback)",
                    dropped.roomName(), dropped.anchor(), maxPending);
        }

        // All drained keys leave the mirror first and only kept tasks are added back, so culled
        // and dropped tasks lose their queued mark.
        for (Long key : drainedKeys) {
            QUEUED_KEYS.remove(key);
        }
        for (PlacementTask task : kept) {
            queue.add(task);
            QUEUED_KEYS.add(taskKey(level, task.anchor()));
        }
    }

    /**
     * Puts this level's claimed but unqueued anchors back into the heap once a player is within
     * pendingWorkRadius; they re-enter with a null placement state, so placement starts from
     * scratch.
     */
    private static void requeueNearbyPending(ServerLevel level) {
        int requeued = 0;
        for (PendingMeta meta : PENDING_META.values()) {
            if (meta.level != level) {
                continue;
            }
            if (tryRequeuePendingAt(level, meta.anchor, "tick_requeue")) {
                requeued++;
            }
        }
        if (requeued > 0) {
            RoomgenDebug.log(LOGGER, "requeued {} pending rooms near player in {}",
                    requeued, level.m_46472_().m_135782_());
        }
    }

    /**
     * Radius within which pending nodes are kept and worked; at least the culling radius and
     * wider than the expansion radius.
     */
    private static double pendingWorkRadius() {
        // If CULLING_RADIUS were 64, EXPAND_RADIUS 48 and GRID_STEP 32, the result would be
        // max(64, 80) = 80.
        return Math.max(RoomgenConfig.CULLING_RADIUS.get(), RoomgenConfig.EXPAND_RADIUS.get() + GridClaimManager.GRID_STEP);
    }

    /**
     * Rebuilds a task from a tracked claim without taking a new claim; it refuses when the key has
     * no metadata, the metadata is for another level, the anchor is already queued or beyond
     * pendingWorkRadius, or the level's own id string has no dimension profile.
     */
    private static boolean tryRequeuePendingAt(ServerLevel level, BlockPos anchor, String reason) {
        long key = taskKey(level, anchor);
        PendingMeta meta = PENDING_META.get(key);
        if (meta == null || meta.level != level || isQueued(level, anchor)) {
            return false;
        }

        double workRadiusSq = pendingWorkRadius() * pendingWorkRadius();
        double distSq = nearestPlayerDistanceSq(level, anchor);
        if (distSq > workRadiusSq) {
            return false;
        }

        Optional<DimensionProfile> profileOpt = DimensionProfileRegistry.get(level.m_46472_().m_135782_().toString());
        if (profileOpt.isEmpty()) {
            return false;
        }

        queueFor(level).add(new PlacementTask(level, meta.anchor, profileOpt.get(), meta.roomName, meta.panelCutout,
                meta.spawnMode, copyTag(meta.preservedData), null, computePriorityScore(level, meta.anchor)));
        QUEUED_KEYS.add(key);
        prefetchChunks(level, meta.anchor, meta.roomName);
        return true;
    }

    /**
     * Lower is better: squared distance to the nearest player minus a bonus of up to
     * HEADING_PRIORITY_WEIGHT for a player facing the anchor horizontally.
     */
    private static double computePriorityScore(ServerLevel level, BlockPos anchor) {
        double distSq = nearestPlayerDistanceSq(level, anchor);
        double sightBonus = maxHorizontalLookDotProduct(level, anchor);
        return distSq - (sightBonus * RoomgenConfig.HEADING_PRIORITY_WEIGHT.get());
    }

    /**
     * Best horizontal facing value over all players, from 0 to 1: y components are dropped, both
     * flat vectors are scaled by 1/length before m_82526_, and negatives never win since best
     * starts at 0. A flattened offset shorter than 1.0E-4 ends the scan with 1; a near-zero
     * flattened m_20154_ vector skips that player.
     */
    private static double maxHorizontalLookDotProduct(ServerLevel level, BlockPos anchor) {
        double best = 0.0D;
        Vec3 target = Vec3.m_82512_(anchor);
        for (ServerPlayer player : level.m_6907_()) {
            Vec3 eye = player.m_146892_();
            Vec3 toTarget = target.m_82546_(eye);
            Vec3 flatToTarget = new Vec3(toTarget.f_82479_, 0.0D, toTarget.f_82481_);
            double len = flatToTarget.m_82553_();
            if (len < 1.0E-4D) {
                return 1.0D;
            }
            Vec3 look = player.m_20154_();
            Vec3 flatLook = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
            double lookLen = flatLook.m_82553_();
            if (lookLen < 1.0E-4D) {
                continue;
            }
            double dot = flatLook.m_82490_(1.0D / lookLen).m_82526_(flatToTarget.m_82490_(1.0D / len));
            if (dot > best) {
                best = dot;
            }
        }
        return Math.max(0.0D, best);
    }

    private record ProcessOutcome(PlacementResult result, IncrementalStructurePlacer.State state) {
    }

    /**
     * Starts a new placer state for unstarted tasks or resumes the saved one; each call passes a
     * fresh copyTag result and returns both the result and the state to resume from.
     */
    private static ProcessOutcome processTask(PlacementTask task, long budgetStartNs, long budgetNs) {
        IncrementalStructurePlacer.State state = task.placementState() != null
                ? task.placementState()
                : IncrementalStructurePlacer.State.start(task.roomName());

        CompoundTag nodeData = copyTag(task.preservedData());
        IncrementalStructurePlacer.Progress progress = IncrementalStructurePlacer.placeRoom(
                task.level(),
                task.anchor(),
                task.profile(),
                task.panelCutout(),
                state,
                nodeData,
                budgetStartNs,
                budgetNs);
        return new ProcessOutcome(progress.result(), progress.state());
    }

    /**
     * Without the node block the task goes down the failure path. Otherwise the node block is set
     * before applyBlockEntityData, which writes into whatever block entity is at the anchor, and
     * connectors, pool bookkeeping, panel cutout, relight, the finalize bridge and graph expansion
     * follow.
     */
    private static void completeTask(PlacementTask task) {
        ServerLevel level = task.level();
        BlockPos pos = task.anchor();
        BlockState target = resolveBlockState(ROOM_NODE_BLOCK);
        if (target == null) {
            LOGGER.error("[roomgen] kubejs:room_node_block not registered — flagging KubeJS fallback");
            releaseFailedTask(task);
            return;
        }

        FeatureNodeResolver.flushPending(level, pos, task.roomName());

        CompoundTag data = copyTag(task.preservedData());
        // Spawn nodes lose their spawn_slice and room keys; layered nodes move to slice 6 with
        // retry counters zeroed and any earlier fallback flag removed.
        if (task.spawnMode()) {
            data.m_128473_("spawn_slice");
            data.m_128473_("room");
        } else {
            data.m_128405_("slice", 6);
            data.m_128405_("retries", 0);
            data.m_128405_("retry_wait", 0);
            data.m_128473_("roomgen_fallback");
        }

        int flags = PlacementFlags.blockFlags();
        level.m_7731_(pos, target, flags);
        applyBlockEntityData(level, pos, data);
        ConnectorHelper.ensureConnectorRing(level, pos);
        // Both pool helpers act only for their own room name in the backrooms:poolrooms dimension;
        // other rooms pass straight through.
        recordPoolExitIfNeeded(level, task.roomName(), pos, task.profile().yBottom());
        recordPoolSpawnIfNeeded(level, task.roomName(), pos, task.profile().yBottom());
        Vec3i roomSize = StructureLoader.getRoomSize(level, task.roomName());
        PanelCutoutHelper.applyIfNeeded(level, pos, task.profile(), task.panelCutout());
        RoomRelightHelper.relightRoomIfDeferred(level, pos, roomSize);
        RoomgenBridge.invokeFinalize(
                level.m_7654_(),
                level,
                pos.m_123341_(),
                pos.m_123343_(),
                task.profile().yBottom(),
                task.roomName(),
                task.spawnMode());
        RoomGraphExpander.tryExpandFromCompletedRoom(level, pos, task.profile());
        StructureLoader.releaseRoom(task.roomName());
        RoomgenDiagnostics.onCompleted();
        LOGGER.info("[roomgen] completed {} at {} spawn={}", task.roomName(), pos, task.spawnMode());
    }

    private static void recordPoolSpawnIfNeeded(ServerLevel level, String roomName, BlockPos anchor, int yBottom) {
        if (!"starting_pool".equals(roomName)) {
            return;
        }
        if (!"backrooms:poolrooms".equals(level.m_46472_().m_135782_().toString())) {
            return;
        }
        PoolroomsSpawn.onStartingPoolPlaced(level, anchor, yBottom);
        LOGGER.info("[roomgen] poolrooms spawn origin set at {}, {}", anchor.m_123341_(), anchor.m_123343_());
    }

    private static void recordPoolExitIfNeeded(ServerLevel level, String roomName, BlockPos anchor, int yBottom) {
        if (!"pool_exit".equals(roomName)) {
            return;
        }
        if (!"backrooms:poolrooms".equals(level.m_46472_().m_135782_().toString())) {
            return;
        }
        PoolroomsGenState.get(level).recordExit(anchor, yBottom);
        LOGGER.info(
                "[roomgen] recorded pool exit at {}, {}, {}",
                anchor.m_123341_(),
                yBottom + 2,
                anchor.m_123343_());
    }

    /**
     * Shared failure path: discards pending feature nodes, releases the room, counts a failure and
     * a fallback, and writes roomgen_fallback=true into the block entity already at the anchor
     * without placing any block.
     */
    private static void releaseFailedTask(PlacementTask task) {
        FeatureNodeResolver.discardPending(task.level(), task.anchor());
        StructureLoader.releaseRoom(task.roomName());
        RoomgenDiagnostics.onFailed();
        RoomgenDiagnostics.onFallback();
        LOGGER.warn(
                "[roomgen] placement failed at {} room={} - falling back to KubeJS",
                task.anchor(),
                task.roomName());
        CompoundTag data = copyTag(task.preservedData());
        data.m_128379_("roomgen_fallback", true);
        applyBlockEntityData(task.level(), task.anchor(), data);
    }

    /**
     * Nests the given tag under the key data of the tag from m_187482_, loads it back with
     * m_142466_ and calls m_6596_; with no block entity at the position nothing is written.
     */
    private static void applyBlockEntityData(ServerLevel level, BlockPos pos, CompoundTag data) {
        BlockEntity be = level.m_7702_(pos);
        if (be == null) {
            return;
        }

        CompoundTag tag = be.m_187482_();
        tag.m_128365_("data", data);
        be.m_142466_(tag);
        be.m_6596_();
    }

    private static BlockState resolveBlockState(ResourceLocation id) {
        Block block = ForgeRegistries.BLOCKS.getValue(id);
        return block == null ? null : block.m_49966_();
    }

    /**
     * Null sources become a new empty tag, so callers can always add keys to the result.
     */
    private static CompoundTag copyTag(CompoundTag source) {
        return source == null ? new CompoundTag() : source.m_6426_();
    }

    private static double nearestPlayerDistanceSq(ServerLevel level, BlockPos anchor) {
        return PlayerProximity.nearestPlayerDistanceSq(level, anchor);
    }

    /**
     * Puts the dimension's hashCode in the upper 32 bits and XORs in pos.m_121878_(); a hash of 1
     * gives 0x100000000 XOR the position value, so one anchor in two dimensions with different
     * hashes usually gets different keys.
     */
    private static long taskKey(ServerLevel level, BlockPos pos) {
        ResourceLocation dim = level.m_46472_().m_135782_();
        return ((long) dim.hashCode() << 32) ^ pos.m_121878_();
    }

    /**
     * Task snapshot in which a null placementState means placement has not started; changes go
     * through withPriority and withPlacementState, which build new records because the heap orders
     * a task only when it is inserted.
     */
    public record PlacementTask(
            ServerLevel level,
            BlockPos anchor,
            DimensionProfile profile,
            String roomName,
            boolean panelCutout,
            boolean spawnMode,
            CompoundTag preservedData,
            IncrementalStructurePlacer.State placementState,
            double priorityScore
    ) {
        PlacementTask withPriority(double newScore) {
            return new PlacementTask(level, anchor, profile, roomName, panelCutout, spawnMode, preservedData,
                    placementState, newScore);
        }

        PlacementTask withPlacementState(IncrementalStructurePlacer.State state) {
            return new PlacementTask(level, anchor, profile, roomName, panelCutout, spawnMode, preservedData, state,
                    priorityScore);
        }
    }

    /**
     * Enough of a task to requeue it or write its fallback flag once it is no longer in a heap.
     */
    private record PendingMeta(
            ServerLevel level,
            BlockPos anchor,
            String roomName,
            CompoundTag preservedData,
            boolean spawnMode,
            boolean panelCutout
    ) {
    }

}
