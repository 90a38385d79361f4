/*
 * Carries one snapshot of server tick timing and room-generation queue counts to the client.
 * encode writes the nine fields in declaration order, and decode reads them back in that same
 * order. handle passes the rebuilt record to PerformanceHudClientState.
 */
package com.beltelin.roomgen.network;

import com.beltelin.roomgen.client.PerformanceHudClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record PerfStatsPacket(
        float msptLast,
        float msptAvg,
        float msptMin,
        float msptMax,
        float tps,
        int roomsQueue,
        int roomsActive,
        int featuresQueue,
        boolean roomgenReady
) {
    /**
     * Field order here must match decode exactly: five floats, then three ints via m_130130_, then
     * the boolean. Reordering either side shifts every later field.
     */
    public static void encode(PerfStatsPacket packet, FriendlyByteBuf buf) {
        buf.writeFloat(packet.msptLast);
        buf.writeFloat(packet.msptAvg);
        buf.writeFloat(packet.msptMin);
        buf.writeFloat(packet.msptMax);
        buf.writeFloat(packet.tps);
        buf.m_130130_(packet.roomsQueue);
        buf.m_130130_(packet.roomsActive);
        buf.m_130130_(packet.featuresQueue);
        buf.writeBoolean(packet.roomgenReady);
    }

    /**
     * Reads with m_130242_ where encode wrote with m_130130_, in the same positions.
     */
    public static PerfStatsPacket decode(FriendlyByteBuf buf) {
        return new PerfStatsPacket(
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat(),
                buf.readFloat(),
                buf.m_130242_(),
                buf.m_130242_(),
                buf.m_130242_(),
                buf.readBoolean()
        );
    }

    public static void handle(PerfStatsPacket packet, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // Defers the HUD update to the context's work queue. It then marks the packet handled.
        ctx.enqueueWork(() -> PerformanceHudClientState.update(packet));
        ctx.setPacketHandled(true);
    }
}
