/*
 * Keeps a ring of four connector blocks around a room anchor, one on each horizontal axis 22
 * blocks out at the anchor's height, each facing its own direction away from the anchor. The
 * connector block is looked up in the Forge registry on every call, and each public method does
 * nothing, or reports false, when that block is not registered. ensureConnectorRing sends each
 * side through placeIfNeeded, which leaves a correctly facing connector alone and otherwise writes
 * one through placeConnector.
 */
package com.beltelin.roomgen.placement;

import com.beltelin.roomgen.RoomgenDebug;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Places KubeJS connector blocks around a room anchor.
 */
public final class ConnectorHelper {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final ResourceLocation ROOM_NODE_CONNECTOR =
            new ResourceLocation("kubejs", "room_node_connector");

    private ConnectorHelper() {
    }

    /** Places the four cardinal connectors 22 blocks from the anchor, skipping ones already facing correctly. */
    public static void ensureConnectorRing(ServerLevel level, BlockPos anchor) {
        Block connectorBlock = ForgeRegistries.BLOCKS.getValue(ROOM_NODE_CONNECTOR);
        if (connectorBlock == null) {
            return;
        }

        // North is -Z and west is -X, so for anchor (0, 64, 0) the ring is (0, 64, -22), (0, 64,
        // 22), (-22, 64, 0) and (22, 64, 0).
        placeIfNeeded(level, anchor.m_7918_(0, 0, -22), Direction.NORTH, connectorBlock);
        placeIfNeeded(level, anchor.m_7918_(0, 0, 22), Direction.SOUTH, connectorBlock);
        placeIfNeeded(level, anchor.m_7918_(-22, 0, 0), Direction.WEST, connectorBlock);
        placeIfNeeded(level, anchor.m_7918_(22, 0, 0), Direction.EAST, connectorBlock);
    }

    /**
     * True as soon as any ring position holds the connector block, whatever its facing, so a
     * wrongly facing connector still counts here.
     */
    public static boolean hasAnyConnector(ServerLevel level, BlockPos anchor) {
        Block connectorBlock = ForgeRegistries.BLOCKS.getValue(ROOM_NODE_CONNECTOR);
        if (connectorBlock == null) {
            return false;
        }
        return level.m_8055_(anchor.m_7918_(0, 0, -22)).m_60713_(connectorBlock)
                || level.m_8055_(anchor.m_7918_(0, 0, 22)).m_60713_(connectorBlock)
                || level.m_8055_(anchor.m_7918_(-22, 0, 0)).m_60713_(connectorBlock)
                || level.m_8055_(anchor.m_7918_(22, 0, 0)).m_60713_(connectorBlock);
    }

    public static void placeConnector(ServerLevel level, BlockPos pos, Direction facing) {
        Block connectorBlock = ForgeRegistries.BLOCKS.getValue(ROOM_NODE_CONNECTOR);
        if (connectorBlock == null) {
            return;
        }

        // Starts from the default state and sets the facing only when the block defines that
        // property; otherwise the default state is placed as is.
        BlockState state = connectorBlock.m_49966_();
        if (state.m_61138_(BlockStateProperties.f_61374_)) {
            state = state.m_61124_(BlockStateProperties.f_61374_, facing);
        }
        level.m_7731_(pos, state, PlacementFlags.blockFlags());
    }

    private static void placeIfNeeded(ServerLevel level, BlockPos pos, Direction facing, Block connectorBlock) {
        BlockState existing = level.m_8055_(pos);
        // A connector lacking the facing property never passes this test, so it is rewritten on
        // every call.
        if (existing.m_60713_(connectorBlock)
                && existing.m_61138_(BlockStateProperties.f_61374_)
                && existing.m_61143_(BlockStateProperties.f_61374_) == facing) {
            return;
        }
        placeConnector(level, pos, facing);
        // The replaced block is read before the write, so the log shows what was there.
        RoomgenDebug.log(LOGGER, "placed connector {} at {} (was {})", facing, pos, existing.m_60734_());
    }
}
