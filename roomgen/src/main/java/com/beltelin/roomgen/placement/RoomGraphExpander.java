/*
 * Grows a grid of room nodes outward from a loaded node. For each of the four connector slots 22
 * blocks from a node, it restores a missing connector and skips directions no player faces or
 * moves toward. Two connectors that meet face to face are merged; otherwise a layered node is
 * placed with room data and its build is handed to the placement queue. tryTickRoomNode and
 * tryExpandFromCompletedRoom are the entry points: both stop early when Java expansion is off or
 * no player is within the configured radius, and both end by letting NodeSleepHelper decide from
 * the node's stored data whether it sleeps. Block identities are looked up in the Forge registry
 * at each check, so a missing registry entry makes the dependent step return without change.
 */
package com.beltelin.roomgen.placement;

import com.beltelin.roomgen.RoomgenDebug;
import com.beltelin.roomgen.compat.DimensionProfile;
import com.beltelin.roomgen.compat.DimensionProfileRegistry;
import com.beltelin.roomgen.config.RoomgenConfig;
import com.beltelin.roomgen.integration.RoomgenBridge;
import com.beltelin.roomgen.perf.RoomgenDiagnostics;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Java-side graph expansion — handles simple connector → next node growth.
 */
public final class RoomGraphExpander {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Registry ids of the kubejs blocks this class reads and places; they are resolved through
     * ForgeRegistries at each use rather than cached.
     */
    private static final ResourceLocation ROOM_NODE_CONNECTOR =
            new ResourceLocation("kubejs", "room_node_connector");
    private static final ResourceLocation LAYERED_NODE =
            new ResourceLocation("kubejs", "layered_room_node_block");
    private static final ResourceLocation EVENT_NODE =
            new ResourceLocation("kubejs", "event_room_node_block");
    /**
     * The only node kind tryTickRoomNode will tick; isNodeBlock accepts it and five other kinds as
     * an existing node.
     */
    private static final ResourceLocation ROOM_NODE =
            new ResourceLocation("kubejs", "room_node_block");
    private static final ResourceLocation DEAD_NODE =
            new ResourceLocation("kubejs", "dead_room_node_block");
    private static final ResourceLocation REDSTONE_NODE =
            new ResourceLocation("kubejs", "redstone_room_node_block");
    private static final ResourceLocation SPAWN_NODE =
            new ResourceLocation("kubejs", "room_node_block_spawn");
    private static final ResourceLocation UNSTABLE_NODE =
            new ResourceLocation("kubejs", "unstable_room_node_block");

    private RoomGraphExpander() {
    }

    /**
     * Ticks one node, but only for a plain ROOM_NODE block in a dimension that has a registered
     * DimensionProfile and with a player inside EXPAND_RADIUS.
     */
    public static void tryTickRoomNode(ServerLevel level, int x, int y, int z) {
        if (!RoomgenConfig.JAVA_GRAPH_EXPANSION.get()) {
            return;
        }

        BlockPos anchor = new BlockPos(x, y, z);
        if (!anyPlayerWithin(level, anchor, RoomgenConfig.EXPAND_RADIUS.get())) {
            return;
        }

        BlockState nodeState = level.m_8055_(anchor);
        if (!matches(nodeState, ROOM_NODE)) {
            return;
        }

        Optional<DimensionProfile> profileOpt = DimensionProfileRegistry.get(level.m_46472_().m_135782_().toString());
        if (profileOpt.isEmpty()) {
            return;
        }

        // A node with no connector first gets its ring built; the second check catches a ring that
        // still could not be placed, so expansion never runs from a node without connectors.
        if (!ConnectorHelper.hasAnyConnector(level, anchor)) {
            ConnectorHelper.ensureConnectorRing(level, anchor);
        }

        if (!ConnectorHelper.hasAnyConnector(level, anchor)) {
            RoomgenDebug.log(LOGGER, "no connectors at {} — skipping graph tick", anchor);
            return;
        }

        tryExpandFromCompletedRoom(level, anchor, profileOpt.get());

        // The node data is read only after expansion has run, and the sleep decision is based on
        // it.
        CompoundTag data = readNodeData(level, anchor);
        NodeSleepHelper.sleepIfComplete(level, anchor, data);
    }

    /**
     * Expands from an anchor through its west, east, north and south slots at 22 blocks. Any
     * exception is caught and logged with the anchor, so a failure ends only this Java pass and
     * does not propagate to the caller.
     */
    public static void tryExpandFromCompletedRoom(
            ServerLevel level, BlockPos anchor, DimensionProfile profile) {
        if (!RoomgenConfig.JAVA_GRAPH_EXPANSION.get()) {
            return;
        }

        try {
            if (!anyPlayerWithin(level, anchor, RoomgenConfig.EXPAND_RADIUS.get())) {
                return;
            }

            // Called unconditionally here, unlike in tryTickRoomNode, so callers that enter
            // directly still get a ring before the slots are read.
            ConnectorHelper.ensureConnectorRing(level, anchor);

            String dimensionId = level.m_46472_().m_135782_().toString();
            int nodeY = anchor.m_123342_();
            // The centre is the grid origin that RoomGridMath uses to snap coordinates to node
            // cells.
            int center = RoomGridMath.getWorldCenter(dimensionId);

            BlockPos[] connectors = {
                    anchor.m_7918_(-22, 0, 0),
                    anchor.m_7918_(22, 0, 0),
                    anchor.m_7918_(0, 0, -22),
                    anchor.m_7918_(0, 0, 22)
            };

            for (BlockPos connectorPos : connectors) {
                tryExpandConnector(level, anchor, connectorPos, nodeY, dimensionId, center, profile);
            }

            CompoundTag data = readNodeData(level, anchor);
            NodeSleepHelper.sleepIfComplete(level, anchor, data);
        } catch (Exception e) {
            LOGGER.warn("[roomgen] graph expansion failed at {} — KubeJS tick_room_node will continue", anchor, e);
        }
    }

    private static void tryExpandConnector(
            ServerLevel level,
            BlockPos anchor,
            BlockPos connectorPos,
            int nodeY,
            String dimensionId,
            int center,
            DimensionProfile profile) {
        // The slot Y is forced to the node's height, so every connector check happens on the node
        // layer.
        BlockPos pos = new BlockPos(connectorPos.m_123341_(), nodeY, connectorPos.m_123343_());
        BlockState state = level.m_8055_(pos);
        Block connectorBlock = ForgeRegistries.BLOCKS.getValue(ROOM_NODE_CONNECTOR);
        if (connectorBlock == null) {
            return;
        }

        // A missing connector is restored only when the slot is one of the four ring offsets;
        // ringFacingForSlot returns null otherwise and the slot is left as it is.
        if (!state.m_60713_(connectorBlock)) {
            Direction ringFacing = ringFacingForSlot(anchor, pos);
            if (ringFacing != null) {
                ConnectorHelper.placeConnector(level, pos, ringFacing);
                state = level.m_8055_(pos);
            }
        }

        if (!state.m_60713_(connectorBlock)) {
            return;
        }

        // A connector without the horizontal facing property cannot say which way to grow, so it
        // is skipped.
        Direction facing = horizontalFacing(state);
        if (facing == null) {
            return;
        }

        if (!shouldExpandToward(level, pos, facing)) {
            return;
        }

        // The neighbouring connector sits two blocks further along the facing; for example, an
        // EAST connector at x=122 looks at x=124.
        BlockPos otherPos = otherConnectorPos(pos, facing);
        BlockState otherState = level.m_8055_(otherPos);

        // Two connectors facing each other mean both rooms already reach this seam. Both are
        // overwritten with the same fixed block state, and no node is generated.
        if (otherState.m_60713_(connectorBlock)) {
            Direction otherFacing = horizontalFacing(otherState);
            if (otherFacing != null && otherFacing == facing.m_122424_()) {
                int flags = PlacementFlags.blockFlags();
                level.m_7731_(pos, Blocks.f_50752_.m_49966_(), flags);
                level.m_7731_(otherPos, Blocks.f_50752_.m_49966_(), flags);
                return;
            }
        }

        // Growth happens only when no node block sits at the cell that the far connector maps to.
        if (!nodeExists(level, otherPos.m_123341_(), nodeY, otherPos.m_123343_(), center)) {
            generateNewNode(level, otherPos.m_123341_(), nodeY, otherPos.m_123343_(), dimensionId, center, profile);
        }
    }

    /**
     * Places a node for the cell that holds the given connector coordinates, after a series of
     * guards that each return without changing the world.
     */
    private static void generateNewNode(
            ServerLevel level,
            int connectorX,
            int nodeY,
            int connectorZ,
            String dimensionId,
            int center,
            DimensionProfile profile) {
        // getNodeA maps a connector coordinate to the node coordinate of its cell, with center as
        // the grid origin.
        int nodeX = RoomGridMath.getNodeA(connectorX, center);
        int nodeZ = RoomGridMath.getNodeA(connectorZ, center);
        BlockPos nodePos = new BlockPos(nodeX, nodeY, nodeZ);

        if (!level.m_46805_(nodePos)) {
            return;
        }

        // A position claimed in GridClaimManager is left to its claimant.
        if (GridClaimManager.isPositionClaimed(level, nodePos)) {
            return;
        }

        if (nodeExists(level, nodeX, nodeY, nodeZ, center)) {
            return;
        }

        BlockPos north = nodePos.m_7918_(0, 0, -22);
        BlockPos south = nodePos.m_7918_(0, 0, 22);
        BlockPos west = nodePos.m_7918_(-22, 0, 0);
        BlockPos east = nodePos.m_7918_(22, 0, 0);

        // All four ring slots of the new node must pass the m_60795_ state test; if any one fails,
        // nothing is placed.
        if (!level.m_8055_(north).m_60795_()
                || !level.m_8055_(south).m_60795_()
                || !level.m_8055_(west).m_60795_()
                || !level.m_8055_(east).m_60795_()) {
            return;
        }

        // The sector drives room choice. The Java picker goes first, and RoomgenBridge is asked
        // only when it returns an empty name.
        int sector = RoomGridMath.getSector(nodeX, nodeZ, center, center, dimensionId);
        String room = RoomPicker.pickRoom(level, sector, nodeX, nodeY, nodeZ);
        if (room.isEmpty()) {
            room = RoomgenBridge.invokePickRoom(
                    dimensionId, sector, nodeX, nodeZ);
        }

        // "nothing" is treated as a no-room result, the same as null or empty.
        if (room == null || room.isEmpty() || "nothing".equals(room)) {
            return;
        }

        Block layeredBlock = ForgeRegistries.BLOCKS.getValue(LAYERED_NODE);
        if (layeredBlock == null) {
            return;
        }

        int flags = PlacementFlags.blockFlags();
        // The layered node must be set before applyBlockEntityData, which does nothing when no
        // block entity exists at the position.
        level.m_7731_(nodePos, layeredBlock.m_49966_(), flags);

        // Only the overworld gets the event block, placed one block above the node.
        if ("minecraft:overworld".equals(dimensionId)) {
            Block eventBlock = ForgeRegistries.BLOCKS.getValue(EVENT_NODE);
            if (eventBlock != null) {
                level.m_7731_(nodePos.m_7494_(), eventBlock.m_49966_(), flags);
            }
        }

        // The node starts at slice 1; the same slice number and cutout flag are also passed to the
        // queue.
        CompoundTag data = new CompoundTag();
        data.m_128405_("slice", 1);
        data.m_128359_("room", room);
        if (RoomGridMath.hasPanelCutout(sector)) {
            data.m_128379_("panel_cutout", true);
        }

        applyBlockEntityData(level, nodePos, data);

        // Each connector faces away from the new node, matching ringFacingForSlot, so later ticks
        // of this node grow outward.
        ConnectorHelper.placeConnector(level, north, Direction.NORTH);
        ConnectorHelper.placeConnector(level, south, Direction.SOUTH);
        ConnectorHelper.placeConnector(level, west, Direction.WEST);
        ConnectorHelper.placeConnector(level, east, Direction.EAST);

        boolean enqueued = PlacementQueue.enqueueLayered(
                level, dimensionId, nodeX, nodeY, nodeZ, room, 1,
                RoomGridMath.hasPanelCutout(sector), data);
        // A refused enqueue leaves the node placed but unbuilt. Its data is rewritten with
        // roomgen_fallback set, as the log says for the KubeJS fallback, and the failure is
        // recorded and counted.
        if (!enqueued) {
            CompoundTag fallbackData = data.m_6426_();
            fallbackData.m_128379_("roomgen_fallback", true);
            applyBlockEntityData(level, nodePos, fallbackData);
            PlacementFailureLog.INSTANCE.record(nodePos, room, "Java queue busy — KubeJS fallback");
            RoomgenDiagnostics.onFallback();
            RoomgenDebug.log(LOGGER, "graph expand enqueue failed at {} — KubeJS fallback flagged", nodePos);
        }
        LOGGER.info("[roomgen] graph expand room={} enqueued={} at {}", room, enqueued, nodePos);
    }

    /** Only grow passages toward where some player in the level is looking or moving. */
    private static boolean shouldExpandToward(ServerLevel level, BlockPos connectorPos, Direction outward) {
        // A minimum dot of zero or below turns the heading filter off.
        double minDot = RoomgenConfig.EXPAND_HEADING_MIN_DOT.get();
        if (minDot <= 0.0) {
            return true;
        }

        Vec3 expandDir = horizontalUnit(outward.m_122429_(), outward.m_122431_());
        if (expandDir == null) {
            return true;
        }

        // Each player passes on either look or motion. For example, a look of (3, 4) normalises to
        // (0.6, 0, 0.8), whose dot with EAST (1, 0, 0) is 0.6, so it passes when minDot is 0.5.
        // With no players, the result is false.
        for (ServerPlayer player : level.m_6907_()) {
            Vec3 look = horizontalUnit(player.m_20154_().f_82479_, player.m_20154_().f_82481_);
            if (look != null && look.m_82526_(expandDir) >= minDot) {
                return true;
            }
            Vec3 move = horizontalUnit(player.m_20184_().f_82479_, player.m_20184_().f_82481_);
            if (move != null && move.m_82526_(expandDir) >= minDot) {
                return true;
            }
        }
        return false;
    }

    private static Vec3 horizontalUnit(double x, double z) {
        Vec3 flat = new Vec3(x, 0.0, z);
        // A squared length below 1e-6 has no usable direction, for instance a player standing
        // still or looking straight up or down; callers treat null as no match.
        if (flat.m_82556_() < 1.0e-6) {
            return null;
        }
        return flat.m_82541_();
    }

    /**
     * Maps a slot's offset from the anchor to its outward facing; for example, dx=22, dz=0 gives
     * EAST. Any other offset gives null.
     */
    private static Direction ringFacingForSlot(BlockPos anchor, BlockPos connectorPos) {
        int dx = connectorPos.m_123341_() - anchor.m_123341_();
        int dz = connectorPos.m_123343_() - anchor.m_123343_();

        if (dx == -22 && dz == 0) {
            return Direction.WEST;
        }
        if (dx == 22 && dz == 0) {
            return Direction.EAST;
        }
        if (dx == 0 && dz == -22) {
            return Direction.NORTH;
        }
        if (dx == 0 && dz == 22) {
            return Direction.SOUTH;
        }
        return null;
    }

    /**
     * Returns null rather than throwing when the state lacks the facing property.
     */
    private static Direction horizontalFacing(BlockState state) {
        if (state.m_61138_(BlockStateProperties.f_61374_)) {
            return state.m_61143_(BlockStateProperties.f_61374_);
        }
        return null;
    }

    private static BlockPos otherConnectorPos(BlockPos connector, Direction facing) {
        return connector.m_5484_(facing, 2);
    }

    /**
     * Snaps both coordinates to their node cell and tests only that one block at nodeY.
     */
    private static boolean nodeExists(ServerLevel level, int posX, int nodeY, int posZ, int center) {
        int nodeX = RoomGridMath.getNodeA(posX, center);
        int nodeZ = RoomGridMath.getNodeA(posZ, center);
        return isNodeBlock(level.m_8055_(new BlockPos(nodeX, nodeY, nodeZ)));
    }

    /**
     * Any of these six kinds counts as an occupied cell, so dead, redstone, spawn and unstable
     * nodes also block new growth.
     */
    private static boolean isNodeBlock(BlockState state) {
        return matches(state, ROOM_NODE)
                || matches(state, DEAD_NODE)
                || matches(state, REDSTONE_NODE)
                || matches(state, LAYERED_NODE)
                || matches(state, SPAWN_NODE)
                || matches(state, UNSTABLE_NODE);
    }

    private static boolean matches(BlockState state, ResourceLocation id) {
        Block block = ForgeRegistries.BLOCKS.getValue(id);
        return block != null && state.m_60713_(block);
    }

    /**
     * Returns the nested "data" compound from the block entity's saved tag, or an empty compound
     * when there is no block entity or no such key.
     */
    private static CompoundTag readNodeData(ServerLevel level, BlockPos pos) {
        BlockEntity be = level.m_7702_(pos);
        if (be == null) {
            return new CompoundTag();
        }
        CompoundTag tag = be.m_187482_();
        return tag.m_128441_("data") ? tag.m_128469_("data").m_6426_() : new CompoundTag();
    }

    /**
     * Replaces the whole "data" compound in the saved tag, feeds the tag back into the block
     * entity, and then calls m_6596_ on it; with no block entity it does nothing.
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

    private static boolean anyPlayerWithin(ServerLevel level, BlockPos anchor, double radius) {
        return PlayerProximity.anyPlayerWithin(level, anchor, radius);
    }
}
