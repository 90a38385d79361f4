/*
 * Turns a finished room node into a dead node once every side of its room has been expanded.
 * isExpansionComplete inspects the four ring positions 22 blocks out and, for connectors, the
 * neighbouring anchor one grid step away. sleepIfComplete runs a series of guards, swaps the block
 * and writes the node's data, marked exhausted, into the new block's entity. Block ids are looked
 * up in the Forge registry at each check, and an unregistered id never matches.
 */
package com.beltelin.roomgen.placement;

import com.beltelin.roomgen.config.RoomgenConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Swaps completed {@code room_node_block} instances to dead nodes.
 */
public final class NodeSleepHelper {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final ResourceLocation ROOM_NODE =
            new ResourceLocation("kubejs", "room_node_block");
    private static final ResourceLocation DEAD_NODE =
            new ResourceLocation("kubejs", "dead_room_node_block");
    private static final ResourceLocation REDSTONE_NODE =
            new ResourceLocation("kubejs", "redstone_room_node_block");
    private static final ResourceLocation UNSTABLE_NODE =
            new ResourceLocation("kubejs", "unstable_room_node_block");
    private static final ResourceLocation ROOM_NODE_CONNECTOR =
            new ResourceLocation("kubejs", "room_node_connector");
    private static final ResourceLocation LAYERED_NODE =
            new ResourceLocation("kubejs", "layered_room_node_block");
    private static final ResourceLocation SPAWN_NODE =
            new ResourceLocation("kubejs", "room_node_block_spawn");

    private NodeSleepHelper() {
    }

    /**
     * A side counts as done when its ring position holds the marker block or a node, or a connector
     * whose neighbouring anchor is loaded and already holds a node.
     */
    public static boolean isExpansionComplete(ServerLevel level, BlockPos anchor) {
        Block connector = ForgeRegistries.BLOCKS.getValue(ROOM_NODE_CONNECTOR);
        // X and Z sign pairs: west, east, north, south.
        int[][] directions = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
        for (int[] dir : directions) {
            BlockPos ringPos = anchor.m_7918_(dir[0] * 22, 0, dir[1] * 22);
            BlockState state = level.m_8055_(ringPos);
            // A ring position holding this vanilla block or any node kind counts as done without
            // further checks.
            if (state.m_60713_(Blocks.f_50752_) || isAnyNodeBlock(state)) {
                continue;
            }

            if (connector != null && state.m_60713_(connector)) {
                BlockPos neighbor = anchor.m_7918_(dir[0] * GridClaimManager.GRID_STEP, 0, dir[1] * GridClaimManager.GRID_STEP);
                // A connector counts only when the neighbour's position is loaded and holds a
                // node, so an unloaded neighbour keeps the side open; with the connector id
                // unregistered this branch is skipped and the side stays open.
                if (level.m_46805_(neighbor) && isAnyNodeBlock(level.m_8055_(neighbor))) {
                    continue;
                }
            }
            return false;
        }
        return true;
    }

    public static void sleepIfComplete(ServerLevel level, BlockPos anchor, CompoundTag data) {
        // Guards in order: config switch, an event_lock flag in the data, a plain room node at the
        // anchor, complete expansion, a registered dead block; any failing guard leaves the world
        // unchanged, and other node kinds are never slept.
        if (!RoomgenConfig.removeCompletedNodes()) {
            return;
        }
        if (data != null && data.m_128471_("event_lock")) {
            return;
        }

        BlockState current = level.m_8055_(anchor);
        if (!matches(current, ROOM_NODE)) {
            return;
        }
        if (!isExpansionComplete(level, anchor)) {
            return;
        }

        Block deadBlock = ForgeRegistries.BLOCKS.getValue(DEAD_NODE);
        if (deadBlock == null) {
            return;
        }

        // Works on a copy so the caller's tag is untouched; null data yields a tag holding only
        // exhausted set to true.
        CompoundTag preserved = data == null ? new CompoundTag() : data.m_6426_();
        preserved.m_128379_("exhausted", true);

        level.m_7731_(anchor, deadBlock.m_49966_(), PlacementFlags.blockFlags());
        // Must follow the block swap, since it writes into the block entity belonging to the dead
        // block.
        applyBlockEntityData(level, anchor, preserved);
        LOGGER.debug("[roomgen] node slept at {} room={}", anchor, preserved.m_128461_("room"));
    }

    private static boolean isAnyNodeBlock(BlockState state) {
        return matches(state, ROOM_NODE)
                || matches(state, DEAD_NODE)
                || matches(state, REDSTONE_NODE)
                || matches(state, UNSTABLE_NODE)
                || matches(state, LAYERED_NODE)
                || matches(state, SPAWN_NODE);
    }

    private static boolean matches(BlockState state, ResourceLocation id) {
        Block block = ForgeRegistries.BLOCKS.getValue(id);
        return block != null && state.m_60713_(block);
    }

    /**
     * Reads the entity's full saved tag, replaces its data entry, loads it back and marks the
     * entity changed so it is saved; a dead block without a block entity drops the data.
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
}
