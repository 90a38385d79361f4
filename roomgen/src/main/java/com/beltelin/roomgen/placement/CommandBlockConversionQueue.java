/*
 * Collects feature placements found in command blocks while a template is being written. After the
 * write, it turns each into a feature-node block carrying its data and hands the position to
 * FeatureNodeResolver. The list is static and shared: beginPlacement empties it, the processor
 * adds to it through noteCommandBlock, and flush drains it. These calls must therefore come in
 * that order around each template placement.
 */
package com.beltelin.roomgen.placement;

import com.beltelin.roomgen.RoomgenDebug;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Queues command-block conversions detected during template placement, then
 * places {@code kubejs:feature_node} blocks once the template has been written.
 */
public final class CommandBlockConversionQueue {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final ResourceLocation FEATURE_NODE = new ResourceLocation("kubejs", "feature_node");
    private static final int PLACE_FLAGS = 18;
    /**
     * Reset by beginPlacement and by flush; between them it holds only placements noted for the
     * current template.
     */
    private static final List<CommandBlockProcessor.FeaturePlacement> PENDING = new ArrayList<>();

    private CommandBlockConversionQueue() {}

    public static void beginPlacement() {
        PENDING.clear();
    }

    /**
     * Commands that map to no feature produce only this debug line, and empty commands are not
     * logged at all; the processor strips the block in either case.
     */
    public static void noteCommandBlock(final BlockPos worldPos, final String command) {
        final Optional<CommandBlockProcessor.FeaturePlacement> placement =
            CommandBlockProcessor.FeaturePlacement.fromCommand(worldPos, command);
        placement.ifPresent(PENDING::add);
        if (command != null && !command.isEmpty()) {
            RoomgenDebug.log(LOGGER, "strip cmd block at {} cmd={} -> feature={}",
                worldPos, command, placement.isPresent());
        }
    }

    public static void flush(final ServerLevel level) {
        // Nothing to do when no command block yielded a feature.
        if (PENDING.isEmpty()) return;
        final Block featureBlock = ForgeRegistries.BLOCKS.getValue(FEATURE_NODE);
        // When the lookup yields null, queued placements are dropped, and the command blocks stay
        // stripped with no node in their place.
        if (featureBlock == null) {
            LOGGER.warn("[roomgen] kubejs:feature_node missing — stripped command blocks only");
            PENDING.clear();
            return;
        }
        for (CommandBlockProcessor.FeaturePlacement placement : PENDING) {
            // A failure on one placement is logged and the rest still convert; the list is cleared
            // afterwards either way.
            try {
                placeFeatureNode(level, featureBlock, placement);
            } catch (Exception e) {
                LOGGER.warn("[roomgen] failed to convert command block feature at {}",
                    placement.pos(), e);
            }
        }
        PENDING.clear();
    }

    private static void placeFeatureNode(
        final ServerLevel level,
        final Block featureBlock,
        final CommandBlockProcessor.FeaturePlacement placement
    ) {
        final BlockPos pos = placement.pos();
        // An occupied target is left untouched, and no data or resolver entry is made for it.
        if (!level.m_8055_(pos).m_60795_()) {
            RoomgenDebug.log(LOGGER, "skip feature node at {} — block occupied", pos);
            return;
        }
        level.m_7731_(pos, featureBlock.m_49966_(), PLACE_FLAGS);
        final BlockEntity be = level.m_7702_(pos);
        // Without a block entity, the block stays placed but carries no feature data and is not
        // queued for resolution.
        if (be == null) return;
        // The tag gets a data compound with feature_type plus the placement's single sub key, for
        // example loot_type=common. It is loaded back into the block entity before the entity is
        // marked changed and its position is queued for resolution.
        final CompoundTag tag = be.m_187482_();
        final CompoundTag data = new CompoundTag();
        data.m_128359_("feature_type", placement.featureType());
        data.m_128359_(placement.subKey(), placement.subValue());
        tag.m_128365_("data", data);
        be.m_142466_(tag);
        be.m_6596_();
        FeatureNodeResolver.enqueueResolvedPosition(level, pos);
        RoomgenDebug.log(LOGGER, "converted cmd block -> feature {} {}={} at {}",
            placement.featureType(), placement.subKey(), placement.subValue(), pos);
    }
}
