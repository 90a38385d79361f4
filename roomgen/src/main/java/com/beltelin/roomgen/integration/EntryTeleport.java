package com.beltelin.roomgen.integration;

import com.beltelin.roomgen.BeltelinRoomgen;
import com.beltelin.roomgen.placement.ChunkLoadHelper;
import com.beltelin.roomgen.test.RoomgenFakePlayer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Teleports a {@link ServerPlayer} to the fixed entry anchor
 * {@code (-1000.5, 23, -1000.5)} in the Overworld.
 */
public final class EntryTeleport {

    /**
     * The .5 offsets put the player in the middle of a block: -1000.5 lies inside block -1001 on
     * both X and Z.
     */
    public static final double ENTRY_X = -1000.5;
    public static final double ENTRY_Y = 23.0;
    public static final double ENTRY_Z = -1000.5;
    public static final float  ENTRY_YAW = 90f;

    /** Node-cell BlockPos for the entry — used as the chunk-load anchor. */
    private static final BlockPos ENTRY_NODE = RoomgenFakePlayer.defaultNodeBlockPos();

    private EntryTeleport() {}

    /**
     * Move {@code player} to the entry anchor in the Overworld, acquiring
     * chunk loading around the entry node first.
     */
    public static void teleport(ServerPlayer player, String reason) {
        ServerLevel overworld = player.m_20194_().m_129783_();
        // Acquire the entry area's chunks before the player arrives.
        ChunkLoadHelper.acquire(overworld, ENTRY_NODE);
        String from = player.m_9236_().m_46472_().m_135782_().toString();
        player.m_8999_(overworld, ENTRY_X, ENTRY_Y, ENTRY_Z, ENTRY_YAW, 0f);
        BeltelinRoomgen.LOGGER.info(
                "[roomgen] teleported {} to entry ({}) from {}",
                player.m_7755_().getString(), reason, from);
    }

    /**
     * Quick test: is {@code player} far (>256 blocks) from the entry
     * anchor?
     */
    public static boolean isFarFromEntry(ServerPlayer player) {
        // The threshold is written as a square, 256 * 256 = 65536, so the value it is compared
        // with is a square too.
        return player.m_20275_(ENTRY_X, ENTRY_Y, ENTRY_Z) > 256.0D * 256.0D;
    }
}
