/*
 * Times every server tick while recording is on or any player is subscribed. The start phase marks
 * the tick start. The end phase measures the tick, lets the recorder write rows and, on every tick
 * number divisible by 20, broadcasts HUD stats.
 */
package com.beltelin.roomgen.perf;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "beltelin_roomgen", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PerformanceTickHandler {
    private static final int BROADCAST_INTERVAL_TICKS = 20;

    private PerformanceTickHandler() {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // When both are off, neither phase runs and the sampler keeps its last readings.
        if (!PerformanceRecorder.isRecordingEnabled() && !PerfHudSubscriptions.hasSubscribers()) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (event.phase == TickEvent.Phase.START) {
            PerformanceSampler.markTickStart();
            return;
        }
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        PerformanceSampler.markTickEnd();
        if (PerformanceRecorder.isRecordingEnabled()) {
            PerformanceRecorder.onServerTickEnd(server);
        }
        // Checked against the raw tick number, so broadcasts fall on ticks 0, 20, 40 and so on.
        if (PerfHudSubscriptions.hasSubscribers() && server.m_129921_() % BROADCAST_INTERVAL_TICKS == 0) {
            PerfHudSubscriptions.broadcast(server);
        }
    }
}
