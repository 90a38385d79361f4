/*
 * Tracks which players want performance HUD updates, keyed by UUID in a concurrent set, and ties
 * the recorder's on/off switch to whether that set is empty. Subscribing turns recording on, opens
 * a log session and sends the player an immediate snapshot. When the last subscriber leaves, by
 * toggle or logout, recording turns off. broadcast builds one packet per call and sends it only to
 * online players in the set, and server stop clears everything.
 */
package com.beltelin.roomgen.perf;

import com.beltelin.roomgen.BeltelinRoomgen;
import com.beltelin.roomgen.api.BeltelinRoomgenAPI;
import com.beltelin.roomgen.network.PerfStatsPacket;
import com.beltelin.roomgen.network.RoomgenNetwork;
import com.beltelin.roomgen.placement.FeatureNodeResolver;
import com.beltelin.roomgen.placement.PlacementQueue;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "beltelin_roomgen", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PerfHudSubscriptions {
    /**
     * Entries are the values of m_20148_; an empty set means no HUD packet is built or sent.
     */
    private static final Set<UUID> SUBSCRIBERS = ConcurrentHashMap.newKeySet();

    private PerfHudSubscriptions() {}

    public static boolean hasSubscribers() {
        return !SUBSCRIBERS.isEmpty();
    }

    public static void setSubscribed(ServerPlayer player, boolean enabled) {
        // Recording is enabled before openSession, because openSession returns early while
        // recording is off.
        if (enabled) {
            SUBSCRIBERS.add(player.m_20148_());
            PerformanceRecorder.setRecordingEnabled(true);
            PerformanceRecorder.openSession(player.m_20194_());
            sendSnapshot(player.m_20194_(), player);
            BeltelinRoomgen.LOGGER.debug("[roomgen:perf] {} subscribed to HUD stats", player.m_36316_().getName());
        } else {
            SUBSCRIBERS.remove(player.m_20148_());
            // Recording stops only when nobody is left; removing a player who was never subscribed
            // also reaches this check.
            if (SUBSCRIBERS.isEmpty()) {
                PerformanceRecorder.setRecordingEnabled(false);
            }
            BeltelinRoomgen.LOGGER.debug("[roomgen:perf] {} unsubscribed from HUD stats", player.m_36316_().getName());
        }
    }

    public static void broadcast(MinecraftServer server) {
        // Skips building a snapshot when no one would receive it.
        if (SUBSCRIBERS.isEmpty()) {
            return;
        }
        // One packet is built and shared by all recipients, so every subscriber gets identical
        // values for this call.
        PerfStatsPacket stats = snapshot(server);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (SUBSCRIBERS.contains(player.m_20148_())) {
                RoomgenNetwork.sendPerfStats(player, stats);
            }
        }
    }

    private static void sendSnapshot(MinecraftServer server, ServerPlayer target) {
        RoomgenNetwork.sendPerfStats(target, snapshot(server));
    }

    /**
     * Until setup completes and the API is enabled, ready is false and each queue count is sent as
     * -1 instead of being read. tps comes from the m_129903_ value, e.g. 40 gives 1000/40 = 25,
     * capped to 20.
     */
    private static PerfStatsPacket snapshot(MinecraftServer server) {
        float msptAvg = server.m_129903_();
        float msptLast = PerformanceSampler.lastMspt();
        boolean ready = BeltelinRoomgen.isSetupComplete() && BeltelinRoomgenAPI.isEnabled();
        int roomsQ = ready ? PlacementQueue.queueDepth() : -1;
        int roomsActive = ready ? PlacementQueue.activePlacementCount() : -1;
        int featuresQ = ready ? FeatureNodeResolver.queueDepth() : -1;
        return new PerfStatsPacket(
                msptLast,
                msptAvg,
                PerformanceSampler.windowMinMspt(),
                PerformanceSampler.windowMaxMspt(),
                (float) PerformanceSampler.tpsFromMspt(msptAvg),
                roomsQ,
                roomsActive,
                featuresQ,
                ready
        );
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Recording turns off only if this player was actually subscribed and was the last
            // one; a non-subscriber's logout changes nothing.
            if (SUBSCRIBERS.remove(player.m_20148_()) && SUBSCRIBERS.isEmpty()) {
                PerformanceRecorder.setRecordingEnabled(false);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // A later server in the same process starts with no subscribers and recording off.
        SUBSCRIBERS.clear();
        PerformanceRecorder.setRecordingEnabled(false);
    }
}
