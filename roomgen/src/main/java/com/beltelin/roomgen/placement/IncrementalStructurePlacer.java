/*
 * Builds a room as up to four stacked template slices, each 12 blocks tall, stopping between
 * slices once a nanosecond time budget is spent and returning a State the caller passes back to
 * resume. placeRoom drives the loop, placeSlice picks each slice's origin and template id, and
 * placeSingleTemplate loads and places one template with settings from buildSettings. If slice 1
 * has no template, the whole-room template is tried instead. A finished room is claimed in
 * GridClaimManager and recorded in PlacedRoomRegistry, and may be topped with a fifth ceiling
 * template.
 */
package com.beltelin.roomgen.placement;

import com.beltelin.roomgen.compat.DimensionProfile;
import com.beltelin.roomgen.compat.RoomForgeRules;
import com.beltelin.roomgen.config.RoomgenConfig;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Places room templates slice by slice within a per-call time budget.
 */
public final class IncrementalStructurePlacer {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String BACKROOMS_NAMESPACE = "backrooms";

    /** Slice height in blocks. */
    static final int SLICE_H = 12;

    private IncrementalStructurePlacer() {
    }

    /** Placement progress through 4 geometric slices. */
    public record State(String roomName, int slice) {
        /**
         * Slices count from 1, matching the slice1 to slice4 template paths.
         */
        public static State start(String roomName) {
            return new State(roomName, 1);
        }

        public State nextSlice() {
            return new State(roomName, slice + 1);
        }
    }

    /**
     * On IN_PROGRESS and FAILED the state names the slice not yet placed, so passing it back
     * retries or resumes there.
     */
    public record Progress(State state, PlacementResult result) {
    }

    public static Progress placeRoom(
            ServerLevel level,
            BlockPos anchor,
            DimensionProfile profile,
            boolean panelCutout,
            State state,
            long budgetStartNs,
            long budgetNs) {
        return placeRoom(level, anchor, profile, panelCutout, state, null, budgetStartNs, budgetNs);
    }

    public static Progress placeRoom(
            ServerLevel level,
            BlockPos anchor,
            DimensionProfile profile,
            boolean panelCutout,
            State state,
            CompoundTag nodeData,
            long budgetStartNs,
            long budgetNs) {

        // Skipped rooms report COMPLETE without placing, claiming or recording anything.
        if (RoomForgeRules.shouldSkipPlacement(state.roomName())) {
            return new Progress(state, PlacementResult.COMPLETE);
        }

        boolean effectiveCutout = BatchRoomPlacer.resolvePanelCutout(level, anchor, panelCutout);
        // The context has to stay open while templates are placed because buildSettings reads it;
        // the finally block closes it on every return and on exceptions.
        PlacementContext.begin(effectiveCutout);
        try {
            ProceduralRoomRegenerator.ensure(level, state.roomName());
            State working = state;
            while (working.slice() <= 4) {
                // Checked only before a slice, so a started slice always finishes and a call can
                // overrun by one slice. If the budget is already spent on entry, the same state
                // comes back and nothing is placed.
                if (System.nanoTime() - budgetStartNs > budgetNs) {
                    return new Progress(working, PlacementResult.IN_PROGRESS);
                }
                if (!placeSlice(level, anchor, profile, working)) {
                    // The fallback applies only on slice 1 and, on success, leaves the loop as if
                    // all slices were done. A missing later slice fails the room while slices
                    // already placed stay in the world.
                    if (working.slice() == 1
                            && placeSingleTemplate(
                                    level,
                                    anchor,
                                    templateOrigin(anchor, profile),
                                    fullRoomId(working.roomName()),
                                    profile)) {
                        LOGGER.info("[roomgen] placed full-room fallback {} (slice templates missing)",
                                fullRoomId(working.roomName()));
                        break;
                    }
                    PlacementFailureLog.INSTANCE.record(anchor, working.roomName(), "missing template for slice " + working.slice());
                    return new Progress(working, PlacementResult.FAILED);
                }
                if (working.slice() >= 4) {
                    break;
                }
                working = working.nextSlice();
            }

            // The claimed size comes from the room's size lookup, not from the slices actually
            // placed.
            Vec3i roomSize = StructureLoader.getRoomSize(level, working.roomName());
            GridClaimManager.claimArea(level, anchor, roomSize, profile);
            PlacedRoomRegistry.INSTANCE.record(anchor, working.roomName(), level.m_46472_());

            if (RoomForgeRules.needsSlice5Ceiling(profile)) {
                // Sits directly above slice 4, at yBottom + 48.
                BlockPos slice5Origin = templateOrigin(anchor, profile).m_7918_(0, 4 * SLICE_H, 0);
                placeSingleTemplate(level, anchor, slice5Origin, RoomForgeRules.SLICE5_CEILING, profile);
            }

            return new Progress(working, PlacementResult.COMPLETE);
        } finally {
            PlacementContext.end();
        }
    }

    private static boolean placeSlice(ServerLevel level, BlockPos anchor, DimensionProfile profile, State state) {
        // Example: slice 3 of room hall places backrooms:slice3/hall at yBottom + 24, 23 blocks
        // west and north of the anchor.
        BlockPos origin = templateOrigin(anchor, profile).m_7918_(0, (state.slice() - 1) * SLICE_H, 0);
        ResourceLocation templateId = sliceId(state.slice(), state.roomName());
        return placeSingleTemplate(level, anchor, origin, templateId, profile);
    }

    private static boolean placeSingleTemplate(
            ServerLevel level,
            BlockPos anchor,
            BlockPos origin,
            ResourceLocation templateId,
            DimensionProfile profile) {

        Optional<StructureTemplate> templateOpt = StructureLoader.loadTemplate(level, templateId);
        if (templateOpt.isEmpty()) {
            return false;
        }

        StructurePlaceSettings settings = buildSettings(profile, templateId);
        try {
            // beginPlacement must come before and flush after the placement so command blocks met
            // during it are handled in this level; feature nodes are then gathered from the same
            // template and settings.
            CommandBlockConversionQueue.beginPlacement();
            templateOpt.get().m_230328_(
                    level,
                    origin,
                    origin,
                    settings,
                    level.m_213780_(),
                    PlacementFlags.blockFlags());
            CommandBlockConversionQueue.flush(level);
            FeatureNodeResolver.collectFromTemplate(level, anchor, templateOpt.get(), origin, settings);
            return true;
        } catch (Exception e) {
            LOGGER.error("[roomgen] placeInWorld failed for {} at {}", templateId, origin, e);
            return false;
        }
    }

    private static StructurePlaceSettings buildSettings(DimensionProfile profile, ResourceLocation templateId) {
        String roomName = templateId.m_135815_();
        int slash = roomName.lastIndexOf('/');
        if (slash >= 0) {
            roomName = roomName.substring(slash + 1);
        }

        // No rotation or mirroring, entities included; processors are added only when their config
        // switches allow.
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .m_74379_(Rotation.NONE)
                .m_74377_(Mirror.NONE)
                .m_74392_(false);

        if (RoomgenConfig.STRIP_COMMAND_BLOCKS.get()) {
            settings.m_74383_(new CommandBlockProcessor());
        }

        // Cutout applies when the profile needs it or the open placement context asks for panel
        // cutout, and only with the cutout processor enabled in config.
        if ((profile.needsCutout() || PlacementContext.requiresPanelCutout())
                && RoomgenConfig.USE_CUTOUT_PROCESSOR.get()) {
            settings.m_74383_(new CutoutProcessor());
        }

        return settings;
    }

    private static BlockPos templateOrigin(BlockPos anchor, DimensionProfile profile) {
        return new BlockPos(anchor.m_123341_() - 23, profile.yBottom(), anchor.m_123343_() - 23);
    }

    private static ResourceLocation fullRoomId(String roomName) {
        return new ResourceLocation(BACKROOMS_NAMESPACE, roomName);
    }

    private static ResourceLocation sliceId(int slice, String roomName) {
        return new ResourceLocation(BACKROOMS_NAMESPACE, "slice" + slice + "/" + roomName);
    }
}
