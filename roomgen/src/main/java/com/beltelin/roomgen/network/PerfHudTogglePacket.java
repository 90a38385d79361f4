/*
 * Carries one boolean that says whether the sending player wants perf HUD updates. encode and
 * decode write and read that single value in the same order, and handle applies it to
 * PerfHudSubscriptions as work queued on the server thread.
 */
package com.beltelin.roomgen.network;

import com.beltelin.roomgen.perf.PerfHudSubscriptions;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record PerfHudTogglePacket(boolean enabled) {
    public static void encode(PerfHudTogglePacket packet, FriendlyByteBuf buf) {
        buf.writeBoolean(packet.enabled);
    }

    public static PerfHudTogglePacket decode(FriendlyByteBuf buf) {
        return new PerfHudTogglePacket(buf.readBoolean());
    }

    public static void handle(PerfHudTogglePacket packet, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ServerPlayer player = ctx.getSender();
        // getSender is null when no server player sent the packet, so nothing is changed then, but
        // the packet is still marked handled.
        if (player != null) {
            ctx.enqueueWork(() -> PerfHudSubscriptions.setSubscribed(player, packet.enabled));
        }
        ctx.setPacketHandled(true);
    }
}
