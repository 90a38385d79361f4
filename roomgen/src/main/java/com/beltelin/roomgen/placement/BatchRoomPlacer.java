/*
 * Writes one room's structure templates into a server level at a grid anchor. When configured, it
 * first tries a single full template. Otherwise, or if that fails, it stacks four slice templates,
 * falling back to the full template if any slice is missing. Each public entry point opens a
 * PlacementContext with the resolved cutout flag and closes it in a finally block, so every
 * template placed inside sees the same flag. placeRoom and placeSpawnRoom hold chunk tickets for
 * the room footprint while writing. They then either flush or discard the feature nodes collected
 * from the placed templates, release the tickets, and claim the grid area on success.
 */
package com.beltelin.roomgen.placement;

import com.beltelin.roomgen.RoomgenDebug;
import com.beltelin.roomgen.compat.DimensionProfile;
import com.beltelin.roomgen.compat.DimensionProfileRegistry;
import com.beltelin.roomgen.compat.RoomForgeRules;
import com.beltelin.roomgen.config.RoomgenConfig;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Places room templates at a grid anchor.
 *
 * <p>A room is placed either as one full template ({@code backrooms:{room}}) or as four
 * stacked slices ({@code backrooms:slice{N}/{room}}), each 12 blocks above the previous.</p>
 */
public final class BatchRoomPlacer {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Namespace used for every template id built by fullRoomId and sliceId.
     */
    private static final String BACKROOMS_NAMESPACE = "backrooms";
    private BatchRoomPlacer() {}

    /**
     * Returns true when the room was written or is a skipped nothing-room, and false when chunks
     * are not ready or no template could be placed; panelCutout only forces the cutout flag,
     * whether a cutout processor is attached still depends on config.
     */
    public static boolean placeRoom(final ServerLevel level,
                                    final BlockPos anchor,
                                    final String roomName,
                                    final DimensionProfile profile,
                                    final boolean panelCutout) {
        // A nothing-room counts as placed: true is returned without loading chunks, placing
        // templates or claiming any grid area.
        if (RoomForgeRules.shouldSkipPlacement(roomName)) {
            RoomgenDebug.log(LOGGER, "skip placement for nothing-room at {}", anchor);
            return true;
        }
        // Shared by the full-template attempt and the log messages; the slice stack computes the
        // same origin itself.
        final BlockPos templateOrigin = templateOrigin(anchor, profile);
        // The room size drives both the chunk-ticket radius and the claimed area, so acquire, the
        // readiness check, release and claimArea all cover the same footprint.
        final Vec3i roomSize = StructureLoader.getRoomSize(level, roomName);
        final boolean effectiveCutout = resolvePanelCutout(level, anchor, panelCutout);
        // Opened just before the try, so every return below, including the early one for unready
        // chunks, passes through PlacementContext.end.
        PlacementContext.begin(effectiveCutout);
        try {
            // The ticket is taken before the readiness check, so the chunks are requested even on
            // an attempt that returns false.
            ChunkLoadHelper.acquire(level, anchor, roomSize);
            if (!ChunkLoadHelper.areChunksReady(level, anchor, roomSize)) {
                RoomgenDebug.log(LOGGER, "chunks not ready for {} at {} in {} (size {})",
                    roomName, anchor, level.m_46472_().m_135782_(), roomSize);
                return false;
            }
            boolean placed = false;
            // The full template is tried first only when config prefers it; otherwise placement
            // goes straight to the slice stack.
            if (RoomgenConfig.PREFER_FULL_ROOM_TEMPLATE.get()) {
                placed = placeSingleTemplate(level, anchor, templateOrigin, fullRoomId(roomName), profile);
            }
            if (!placed) {
                placed = placeSliceStack(level, anchor, roomName, profile);
            }
            if (!placed) {
                LOGGER.warn("[roomgen] failed to place room {} at {} (origin {}) dim {}",
                    roomName, anchor, templateOrigin, level.m_46472_().m_135782_());
                // Feature nodes collected from templates written before the failure are dropped
                // rather than resolved.
                FeatureNodeResolver.discardPending(level, anchor);
                ChunkLoadHelper.release(level, anchor, roomSize);
                return false;
            }
            // Pending feature nodes are flushed while the room's chunk ticket is still held; only
            // then is the ticket released and the area claimed.
            FeatureNodeResolver.flushPending(level, anchor, roomName);
            ChunkLoadHelper.release(level, anchor, roomSize);
            GridClaimManager.claimArea(level, anchor, roomSize, profile);
            // The ceiling sits at a fixed 48 blocks above the template origin, and its result is
            // ignored, so a missing ceiling template still leaves the room reported as placed and
            // already claimed.
            if (RoomForgeRules.needsSlice5Ceiling(profile)) {
                final BlockPos slice5Origin = templateOrigin(anchor, profile).m_7918_(0, 48, 0);
                placeSingleTemplate(level, anchor, slice5Origin, RoomForgeRules.SLICE5_CEILING, profile);
            }
            RoomgenDebug.log(LOGGER, "placed room {} at {} origin {} dim {}",
                roomName, anchor, templateOrigin, level.m_46472_().m_135782_());
            return true;
        } finally {
            PlacementContext.end();
        }
    }

    /**
     * Same flow as placeRoom, except the cutout flag comes only from the anchor's sector, the
     * full-template preference is not consulted (slices first, full template only as their
     * fallback), and no slice-5 ceiling is added.
     */
    public static boolean placeSpawnRoom(final ServerLevel level,
                                         final BlockPos anchor,
                                         final String roomName,
                                         final DimensionProfile profile) {
        if (RoomForgeRules.shouldSkipPlacement(roomName)) {
            RoomgenDebug.log(LOGGER, "skip spawn placement for nothing-room at {}", anchor);
            return true;
        }
        final Vec3i roomSize = StructureLoader.getRoomSize(level, roomName);
        final boolean effectiveCutout = resolvePanelCutout(level, anchor, false);
        PlacementContext.begin(effectiveCutout);
        try {
            ChunkLoadHelper.acquire(level, anchor, roomSize);
            if (!ChunkLoadHelper.areChunksReady(level, anchor, roomSize)) {
                RoomgenDebug.log(LOGGER, "spawn chunks not ready for {} at {} (size {})",
                    roomName, anchor, roomSize);
                return false;
            }
            boolean placed = placeSliceStack(level, anchor, roomName, profile);
            if (!placed) {
                LOGGER.warn("[roomgen] failed to place spawn room {} at {} dim {}",
                    roomName, anchor, level.m_46472_().m_135782_());
                FeatureNodeResolver.discardPending(level, anchor);
                ChunkLoadHelper.release(level, anchor, roomSize);
                return false;
            }
            FeatureNodeResolver.flushPending(level, anchor, roomName);
            ChunkLoadHelper.release(level, anchor, roomSize);
            GridClaimManager.claimArea(level, anchor, roomSize, profile);
            RoomgenDebug.log(LOGGER, "placed spawn room {} at {} dim {}",
                roomName, anchor, level.m_46472_().m_135782_());
            return true;
        } finally {
            PlacementContext.end();
        }
    }

    /**
     * Gives the template's corner: 23 less than the anchor on x and z, with y taken from the
     * profile rather than the anchor. Example: anchor (100, 70, 200) with yBottom 0 gives origin
     * (77, 0, 177).
     */
    private static BlockPos templateOrigin(final BlockPos anchor, final DimensionProfile profile) {
        return new BlockPos(anchor.m_123341_() - 23,
            profile.yBottom(),
            anchor.m_123343_() - 23);
    }

    /** Cutout is forced by the caller, or required by the anchor's grid sector. */
    public static boolean resolvePanelCutout(final ServerLevel level,
                                             final BlockPos anchor,
                                             final boolean panelCutout) {
        // A forced cutout skips the sector lookup entirely.
        if (panelCutout) return true;
        final String dimensionId = level.m_46472_().m_135782_().toString();
        // The same per-dimension value is used for both center coordinates, so the sector is
        // measured from (center, center) on the x/z plane.
        final int center = RoomGridMath.getWorldCenter(dimensionId);
        final int sector = RoomGridMath.getSector(
            anchor.m_123341_(), anchor.m_123343_(), center, center, dimensionId);
        return RoomGridMath.hasPanelCutout(sector);
    }

    /**
     * Places slices 1 to 4 bottom-up, each raised (slice - 1) * SLICE_H above the origin. On the
     * first slice that is missing or fails, it stops and returns the result of placing the full
     * template at the origin. Slices already written stay in the world under that full template.
     */
    private static boolean placeSliceStack(final ServerLevel level,
                                           final BlockPos anchor,
                                           final String roomName,
                                           final DimensionProfile profile) {
        final BlockPos origin = templateOrigin(anchor, profile);
        for (int slice = 1; slice <= 4; slice++) {
            final BlockPos sliceOrigin = origin.m_7918_(0,
                (slice - 1) * IncrementalStructurePlacer.SLICE_H, 0);
            if (!placeSingleTemplate(level, anchor, sliceOrigin, sliceId(slice, roomName), profile)) {
                LOGGER.warn("[roomgen] missing template {} for room {} — trying full-room fallback",
                    sliceId(slice, roomName), roomName);
                return placeSingleTemplate(level, anchor, origin, fullRoomId(roomName), profile);
            }
        }
        return true;
    }

    /**
     * Loads the template and places it unrotated and unmirrored at origin with the optional
     * processors. It then drains the command-block queue and collects feature nodes for anchor.
     * Returns false when the template is absent or any step throws. It never opens a
     * PlacementContext itself and relies on its caller for the cutout flag.
     */
    private static boolean placeSingleTemplate(final ServerLevel level,
                                               final BlockPos anchor,
                                               final BlockPos origin,
                                               final ResourceLocation templateId,
                                               final DimensionProfile profile) {
        final Optional<StructureTemplate> templateOpt = StructureLoader.loadTemplate(level, templateId);
        if (templateOpt.isEmpty()) {
            LOGGER.warn("[roomgen] template missing: {} (dim {})",
                templateId, level.m_46472_().m_135782_());
            return false;
        }
        final StructurePlaceSettings settings = new StructurePlaceSettings()
            .m_74379_(Rotation.NONE)
            .m_74377_(Mirror.NONE)
            .m_74392_(false);
        // The command-block processor is attached only when this flag is on; the processor
        // rechecks the same flag per block.
        if (RoomgenConfig.STRIP_COMMAND_BLOCKS.get()) {
            settings.m_74383_(new CommandBlockProcessor());
        }
        // Cutout applies when either the dimension profile needs it or the current placement
        // context asks for it, and only while the cutout processor is enabled in config.
        if ((profile.needsCutout() || PlacementContext.requiresPanelCutout())
            && RoomgenConfig.USE_CUTOUT_PROCESSOR.get()) {
            settings.m_74383_(new CutoutProcessor());
        }
        try {
            // Empties the shared queue so only command blocks noted during this template's
            // placement are converted by the flush below.
            CommandBlockConversionQueue.beginPlacement();
            final StructureTemplate template = templateOpt.get();
            template.m_230328_(level, origin, origin, settings,
                level.m_213780_(), PlacementFlags.blockFlags());
            // Feature nodes are written after the whole template, so its blocks cannot overwrite
            // them; collection for the anchor runs only after both steps.
            CommandBlockConversionQueue.flush(level);
            FeatureNodeResolver.collectFromTemplate(level, anchor, template, origin, settings);
            return true;
        } catch (Exception e) {
            LOGGER.error("[roomgen] placeInWorld failed for {} at {}", templateId, origin, e);
            return false;
        }
    }

    private static ResourceLocation fullRoomId(final String roomName) {
        return new ResourceLocation(BACKROOMS_NAMESPACE, roomName);
    }

    /**
     * Example: slice 2 of room "hall" gives backrooms:slice2/hall.
     */
    private static ResourceLocation sliceId(final int slice, final String roomName) {
        return new ResourceLocation(BACKROOMS_NAMESPACE, "slice" + slice + "/" + roomName);
    }

    /** Place a single slice only. */
    public static boolean placeSliceAtNode(final ServerLevel level,
                                           final BlockPos anchor,
                                           final String roomName,
                                           final int slice) {
        // Rejects slices outside 1..4 and null or empty room names before any lookup.
        if (slice < 1 || slice > 4 || roomName == null || roomName.isEmpty()) {
            return false;
        }
        // The profile is looked up by dimension id here instead of being passed in; an
        // unregistered dimension returns false.
        final Optional<DimensionProfile> profileOpt =
            DimensionProfileRegistry.get(level.m_46472_().m_135782_().toString());
        if (profileOpt.isEmpty()) {
            return false;
        }
        final DimensionProfile profile = profileOpt.get();
        // Example: slice 3 is placed 2 * SLICE_H above the template origin.
        final BlockPos origin = templateOrigin(anchor, profile).m_7918_(0,
            (slice - 1) * IncrementalStructurePlacer.SLICE_H, 0);
        final boolean effectiveCutout = resolvePanelCutout(level, anchor, false);
        PlacementContext.begin(effectiveCutout);
        try {
            // Unlike placeRoom, this takes no chunk tickets, neither flushes nor discards pending
            // feature nodes, and claims no grid area.
            return placeSingleTemplate(level, anchor, origin, sliceId(slice, roomName), profile);
        } finally {
            PlacementContext.end();
        }
    }
}
