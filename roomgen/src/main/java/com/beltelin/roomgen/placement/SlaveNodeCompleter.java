/*
 * Handles a node whose anchor lies in a grid slot that GridClaimManager reports as claimed.
 * Instead of generating a room, it places room_node_block there, writes node data into its block
 * entity and calls RoomgenBridge's finalize with the dimension profile's bottom Y. It returns true
 * only when all of that ran. An unclaimed slot or an unregistered block returns false before the
 * level is touched.
 */
package com.beltelin.roomgen.placement;

import com.beltelin.roomgen.RoomgenDebug;
import com.beltelin.roomgen.compat.DimensionProfile;
import com.beltelin.roomgen.compat.DimensionProfileRegistry;
import com.beltelin.roomgen.integration.RoomgenBridge;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Completes a node whose grid slot is already claimed by a massive room: turns it into a
 * {@code room_node_block} with final node data and runs the room finalize step.
 */
public final class SlaveNodeCompleter {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final ResourceLocation ROOM_NODE_BLOCK =
            new ResourceLocation("kubejs", "room_node_block");

    private SlaveNodeCompleter() {}

    public static boolean tryCompleteIfClaimed(
        ServerLevel level,
        String dimensionId,
        BlockPos anchor,
        CompoundTag data
    ) {
        if (!GridClaimManager.isPositionClaimed(level, anchor)) {
            return false;
        }

        BlockState target = resolveBlockState(ROOM_NODE_BLOCK);
        if (target == null) {
            LOGGER.warn("[roomgen] slave skip — kubejs:room_node_block not registered at {}", anchor);
            return false;
        }

        // Null data starts from an empty tag, and slice 6 with zeroed retry counters is written
        // whatever the input held.
        CompoundTag nodeData = data == null ? new CompoundTag() : data.m_6426_();
        nodeData.m_128405_("slice", 6);
        nodeData.m_128405_("retries", 0);
        nodeData.m_128405_("retry_wait", 0);
        nodeData.m_128473_("roomgen_fallback");

        // The block goes in first because applyBlockEntityData reads the block entity at the
        // anchor and does nothing if none exists.
        level.m_7731_(anchor, target, PlacementFlags.blockFlags());
        applyBlockEntityData(level, anchor, nodeData);

        // Dimensions without a registered profile finalize with a bottom Y of 0.
        int yBottom = DimensionProfileRegistry.get(dimensionId)
            .map(DimensionProfile::yBottom)
            .orElse(0);
        RoomgenBridge.invokeFinalize(
            level.m_7654_(),
            level,
            anchor.m_123341_(),
            anchor.m_123343_(),
            yBottom,
            nodeData.m_128461_("room"),
            false);

        RoomgenDebug.log(LOGGER, "slave node completed inside massive room at {} room={}", anchor, nodeData.m_128461_("room"));
        return true;
    }

    /**
     * Stores the node data under the "data" key of the block entity's saved tag, hands that tag
     * back to the block entity and marks it changed. With no block entity, nothing is written.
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
}
