/*
 * Gathers feature-node positions from placed templates and hands them to the scripting bridge a
 * few at a time. collectFromTemplate buffers positions per room in PENDING, keyed by dimension and
 * anchor, so nodes from all slices of one room pile up together; flushPending then moves them into
 * the shared QUEUE once the room is finished, or discardPending drops them. tick, called per
 * level, takes up to the configured number of that level's jobs from QUEUE and passes each to
 * RoomgenBridge. The clear methods purge both collections for one level or entirely.
 */
package com.beltelin.roomgen.placement;

import com.beltelin.roomgen.RoomgenDebug;
import com.beltelin.roomgen.config.RoomgenConfig;
import com.beltelin.roomgen.integration.RoomgenBridge;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Queues procedural feature nodes for deferred KubeJS resolution.
 */
public final class FeatureNodeResolver {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final ResourceLocation FEATURE_NODE =
            new ResourceLocation("kubejs", "feature_node");

    /**
     * First-in first-out list shared by all levels; each job carries its level so tick and the
     * clear methods can pick out their own.
     */
    private static final Queue<FeatureJob> QUEUE = new ConcurrentLinkedQueue<>();
    private static final Map<Long, PendingRoom> PENDING = new ConcurrentHashMap<>();

    private FeatureNodeResolver() {
    }

    /** Scans a just-placed template for feature nodes and tags them for later resolution. */
    public static void collectFromTemplate(
            ServerLevel level,
            BlockPos anchor,
            StructureTemplate template,
            BlockPos origin,
            StructurePlaceSettings settings) {
        if (anchor == null) {
            return;
        }

        Block featureBlock = ForgeRegistries.BLOCKS.getValue(FEATURE_NODE);
        if (featureBlock == null) {
            return;
        }

        // Returns only blocks of the feature-node block, with positions transformed by the
        // placement settings from the given origin.
        List<StructureTemplate.StructureBlockInfo> blocks =
                template.m_74603_(origin, settings, featureBlock);
        if (blocks.isEmpty()) {
            return;
        }

        // The room's buffer is created on first use; later slices of the same room append to the
        // same list, and repeated positions are kept.
        PendingRoom pending = PENDING.computeIfAbsent(pendingKey(level, anchor), k -> new PendingRoom(level, anchor));
        for (StructureTemplate.StructureBlockInfo info : blocks) {
            pending.positions.add(info.f_74675_().m_7949_());
        }
    }

    public static void flushPending(ServerLevel level, BlockPos anchor, String roomName) {
        // Removing before queuing means a second flush for the same anchor finds nothing and
        // queues nothing.
        PendingRoom pending = PENDING.remove(pendingKey(level, anchor));
        if (pending == null || pending.positions.isEmpty()) {
            return;
        }

        for (BlockPos pos : pending.positions) {
            enqueueResolvedPosition(level, pos);
        }

        RoomgenDebug.log(LOGGER, "queued {} feature nodes for completed room {} at {}",
                pending.positions.size(), roomName, anchor);
    }

    public static void discardPending(ServerLevel level, BlockPos anchor) {
        PENDING.remove(pendingKey(level, anchor));
    }

    public static void enqueueResolvedPosition(ServerLevel level, BlockPos pos) {
        QUEUE.add(new FeatureJob(level, pos.m_7949_()));
    }

    /** Resolves a budgeted batch of feature nodes each server tick. */
    public static void tick(ServerLevel level) {
        // Jobs of other levels are skipped without using budget; each attempt for this level,
        // success or failure, uses one unit. With budget 3 and queue [A1, B1, A2, A3, A4] on level
        // A, A1, A2 and A3 are attempted and B1 and A4 stay queued. A budget of zero or less
        // resolves nothing.
        int budget = RoomgenConfig.FEATURE_NODES_PER_TICK.get();
        int resolved = 0;

        Iterator<FeatureJob> iterator = QUEUE.iterator();
        while (iterator.hasNext() && budget > 0) {
            FeatureJob job = iterator.next();
            if (job.level != level) {
                continue;
            }
            // Removed before the bridge call, so a job that throws is logged and dropped rather
            // than retried.
            iterator.remove();

            try {
                RoomgenBridge.invokeTickFeatureNode(
                        level.m_7654_(),
                        level,
                        job.pos.m_123341_(),
                        job.pos.m_123342_(),
                        job.pos.m_123343_());
                resolved++;
            } catch (Exception e) {
                LOGGER.warn("[roomgen] feature node resolve failed at {}", job.pos, e);
            }
            budget--;
        }

        if (resolved > 0) {
            RoomgenDebug.log(LOGGER, "resolved {} feature nodes (queue={})", resolved, queueDepth());
        }
    }

    public static int queueDepth() {
        return QUEUE.size();
    }

    public static void clearForLevel(ServerLevel level) {
        QUEUE.removeIf(job -> job.level == level);
        PENDING.entrySet().removeIf(e -> e.getValue().level == level);
    }

    public static void clearAll() {
        QUEUE.clear();
        PENDING.clear();
    }

    /** Drains queue positions without resolving (for console/debug). */
    public static List<BlockPos> drainForDebug(ServerLevel level) {
        ArrayList<BlockPos> positions = new ArrayList<>();
        QUEUE.removeIf(job -> {
            if (job.level == level) {
                positions.add(job.pos);
                return true;
            }
            return false;
        });
        return positions;
    }

    private static long pendingKey(ServerLevel level, BlockPos anchor) {
        ResourceLocation dim = level.m_46472_().m_135782_();
        // Puts the dimension id's hash in the upper 32 bits and XORs in the anchor's packed
        // position, letting one map hold rooms of every level.
        return ((long) dim.hashCode() << 32) ^ anchor.m_121878_();
    }

    private record FeatureJob(ServerLevel level, BlockPos pos) {
    }

    private static final class PendingRoom {
        final ServerLevel level;
        final BlockPos anchor;
        final List<BlockPos> positions = new ArrayList<>();

        PendingRoom(ServerLevel level, BlockPos anchor) {
            this.level = level;
            this.anchor = anchor;
        }
    }
}
