/*
 * Static entry points that other mods and scripts call to hand node placement to the Java engine.
 * isReady combines a KubeJS-present flag, the ENABLED config and setup completion, and the
 * enqueue, slice placement and graph methods return false when not ready or given a non-server
 * level so the caller keeps its own KubeJS path. An Exception from the placement classes is
 * caught, logged and also turned into false. The remaining methods expose config flags, queue
 * depth, pending-node checks and dimension profile registration.
 */
package com.beltelin.roomgen.api;

import com.beltelin.roomgen.BeltelinRoomgen;
import com.beltelin.roomgen.RoomgenDebug;
import com.beltelin.roomgen.compat.DimensionProfileRegistry;
import com.beltelin.roomgen.config.RoomgenConfig;
import com.beltelin.roomgen.placement.BatchRoomPlacer;
import com.beltelin.roomgen.placement.PlacementQueue;
import com.beltelin.roomgen.placement.RoomGraphExpander;
import com.beltelin.roomgen.placement.SlaveNodeCompleter;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Cross-mod contract for beltelin-roomgen.
 */
public final class BeltelinRoomgenAPI {

    /**
     * Set by markKubeJsPresent and never cleared; until it is set isEnabled stays false whatever
     * the config says.
     */
    private static boolean kubeJsPresent = false;

    private BeltelinRoomgenAPI() {
    }

    public static void markKubeJsPresent() {
        kubeJsPresent = true;
    }

    public static boolean isEnabled() {
        return kubeJsPresent
                && RoomgenConfig.ENABLED.get()
                && BeltelinRoomgen.isSetupComplete();
    }

    /** True when the Java placement engine may replace KubeJS slice placement. */
    public static boolean isReady() {
        boolean ready = isEnabled();
        // Logs the three inputs separately, only when not ready and debug is on, to show which
        // gate failed.
        if (!ready && RoomgenDebug.isEnabled()) {
            BeltelinRoomgen.LOGGER.info(
                    "[roomgen:debug] isReady=false kubeJs={} enabled={} setupComplete={}",
                    kubeJsPresent,
                    RoomgenConfig.ENABLED.get(),
                    BeltelinRoomgen.isSetupComplete());
        }
        return ready;
    }

    /** True when debug logging is enabled (config, runtime override or system properties). */
    public static boolean isDebugMode() {
        return RoomgenDebug.isEnabled();
    }

    /** True when {@code javaGraphExpansion} is enabled. */
    public static boolean isJavaGraphExpansion() {
        return RoomgenConfig.JAVA_GRAPH_EXPANSION.get();
    }

    public static void registerDimensionProfile(
            String dimensionId,
            boolean needsCutout,
            int nodeY,
            boolean hasRoomForgeRules) {
        DimensionProfileRegistry.register(dimensionId, needsCutout, nodeY, hasRoomForgeRules);
    }

    public static boolean tryEnqueueLayeredNode(
            Level level,
            String dimensionId,
            int x,
            int y,
            int z,
            String room,
            int slice,
            boolean panelCutout,
            CompoundTag data) {
        // The log arguments call isReady again, so a not-ready rejection with debug on writes the
        // isReady diagnostic twice.
        if (!isReady() || !(level instanceof ServerLevel serverLevel)) {
            RoomgenDebug.log(BeltelinRoomgen.LOGGER, "layered enqueue rejected ready={} serverLevel={}",
                    isReady(), level instanceof ServerLevel);
            return false;
        }
        try {
            BlockPos nodePos = new BlockPos(x, y, z);
            // A node already claimed is finished by SlaveNodeCompleter and counts as handled,
            // skipping the queue entirely.
            if (SlaveNodeCompleter.tryCompleteIfClaimed(serverLevel, dimensionId, nodePos, data)) {
                return true;
            }
            boolean enqueued = PlacementQueue.enqueueLayered(
                    serverLevel, dimensionId, x, y, z, room, slice, panelCutout, data);
            // A declined enqueue returns false with an info log, leaving placement to the caller.
            if (!enqueued) {
                BeltelinRoomgen.LOGGER.info(
                        "[roomgen] layered enqueue declined dim={} room={} slice={} at {}, {}, {} — KubeJS will handle",
                        dimensionId, room, slice, x, y, z);
            }
            return enqueued;
        } catch (Exception e) {
            // Any Exception maps to false; an Error is not caught here and still propagates.
            BeltelinRoomgen.LOGGER.warn("[roomgen] layered enqueue failed, using KubeJS fallback", e);
            return false;
        }
    }

    /**
     * Same readiness gate and fallback as the layered variant but with no claimed-node check;
     * BeltelinRoomgen's bootstrap calls it with its fixed anchor and slice 1.
     */
    public static boolean tryEnqueueSpawnNode(
            Level level,
            String dimensionId,
            int x,
            int y,
            int z,
            String room,
            int spawnSlice,
            CompoundTag data) {
        if (!isReady() || !(level instanceof ServerLevel serverLevel)) {
            RoomgenDebug.log(BeltelinRoomgen.LOGGER, "spawn enqueue rejected ready={} serverLevel={}",
                    isReady(), level instanceof ServerLevel);
            return false;
        }
        try {
            boolean enqueued = PlacementQueue.enqueueSpawn(
                    serverLevel, dimensionId, x, y, z, room, spawnSlice, data);
            if (!enqueued) {
                BeltelinRoomgen.LOGGER.info(
                        "[roomgen] spawn enqueue declined dim={} room={} slice={} at {}, {}, {} — KubeJS will handle",
                        dimensionId, room, spawnSlice, x, y, z);
            }
            return enqueued;
        } catch (Exception e) {
            BeltelinRoomgen.LOGGER.warn("[roomgen] spawn enqueue failed, using KubeJS fallback", e);
            return false;
        }
    }

    public static int getQueueDepth() {
        return PlacementQueue.queueDepth();
    }

    /**
     * Any non-server level reports not pending.
     */
    public static boolean isNodePending(Level level, int x, int y, int z) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return false;
        }
        return PlacementQueue.isNodePending(serverLevel, new BlockPos(x, y, z));
    }

    /** Paste one template slice at the node position. */
    public static boolean placeTemplateSlice(
            Level level,
            int x,
            int y,
            int z,
            String room,
            int slice) {
        // Unlike the enqueue methods, a rejection here writes no debug log.
        if (!isReady() || !(level instanceof ServerLevel serverLevel)) {
            return false;
        }
        try {
            return BatchRoomPlacer.placeSliceAtNode(serverLevel, new BlockPos(x, y, z), room, slice);
        } catch (Exception e) {
            BeltelinRoomgen.LOGGER.warn("[roomgen] placeTemplateSlice failed at {}, {}, {} slice {}",
                    x, y, z, slice, e);
            return false;
        }
    }

    /** Java graph expansion tick for a room node. */
    public static boolean tryExpandGraphFromNode(Level level, int x, int y, int z) {
        if (!isReady() || !isJavaGraphExpansion() || !(level instanceof ServerLevel serverLevel)) {
            return false;
        }
        // Returns true without ticking, so expansion is reported as handled even though nothing
        // runs here.
        if (RoomgenConfig.expansionOnlyOnComplete()) {
            return true; // rooms expand when they complete; no periodic expansion
        }
        try {
            RoomGraphExpander.tryTickRoomNode(serverLevel, x, y, z);
            return true;
        } catch (Exception e) {
            BeltelinRoomgen.LOGGER.warn(
                    "[roomgen] graph tick failed at {}, {}, {} — KubeJS may expand",
                    x, y, z, e);
            return false;
        }
    }

    /** Java Poolrooms entry; not handled here, always returns false. */
    public static boolean beginPoolroomsEntry(ServerPlayer player) {
        return false;
    }
}
