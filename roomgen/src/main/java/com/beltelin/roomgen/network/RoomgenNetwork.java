/*
 * Owns the mod's single network channel and registers its two message types. It also sends a HUD
 * toggle from client to server and a stats packet from server to one player. register must run
 * before either send helper, because the ids and codecs are bound only there.
 */
package com.beltelin.roomgen.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class RoomgenNetwork {
    private static final String PROTOCOL = "1";
    /**
     * Incremented per registration, so the toggle packet gets id 0 and the stats packet id 1.
     * Changing the registration order changes the ids both sides expect.
     */
    private static int nextId;

    /**
     * Client and server each accept a peer only if its protocol string equals PROTOCOL exactly. A
     * peer with any other string is refused.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("beltelin_roomgen", "main"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals
    );

    private RoomgenNetwork() {}

    /**
     * Each call continues numbering from the current nextId.
     */
    public static void register() {
        CHANNEL.messageBuilder(PerfHudTogglePacket.class, nextId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(PerfHudTogglePacket::encode)
                .decoder(PerfHudTogglePacket::decode)
                .consumerMainThread(PerfHudTogglePacket::handle)
                .add();
        CHANNEL.messageBuilder(PerfStatsPacket.class, nextId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PerfStatsPacket::encode)
                .decoder(PerfStatsPacket::decode)
                .consumerMainThread(PerfStatsPacket::handle)
                .add();
    }

    public static void sendPerfHudToggle(boolean enabled) {
        CHANNEL.sendToServer(new PerfHudTogglePacket(enabled));
    }

    public static void sendPerfStats(ServerPlayer player, PerfStatsPacket stats) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), stats);
    }
}
