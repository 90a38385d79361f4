/*
 * Registers the client-side /roomgen hud command in on, off and bare-toggle forms, all of which
 * call set. set changes the overlay flag, clears synced stats on disable and sends the toggle to
 * the server when connected. On an integrated server it also switches local perf recording and
 * opens a session when enabling. It then tells the player which mode applies.
 */
package com.beltelin.roomgen.client;

import com.beltelin.roomgen.network.RoomgenNetwork;
import com.beltelin.roomgen.perf.PerformanceRecorder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
    modid = "beltelin_roomgen",
    bus = Mod.EventBusSubscriber.Bus.FORGE,
    value = Dist.CLIENT)
public final class PerformanceHudCommands {

  private PerformanceHudCommands() {}

  @SubscribeEvent
  public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
    // The bare /roomgen hud form inverts the overlay's current state, while on and off set it
    // explicitly.
    event.getDispatcher()
        .register(
            Commands.m_82127_("roomgen")
                .then(
                    Commands.m_82127_("hud")
                        .then(
                            Commands.m_82127_("on")
                                .executes(
                                    ctx -> set(ctx.getSource(), true)))
                        .then(
                            Commands.m_82127_("off")
                                .executes(
                                    ctx -> set(ctx.getSource(), false)))
                        .executes(
                            ctx ->
                                set(
                                    ctx.getSource(),
                                    !PerformanceHudOverlay.isEnabled()))));
  }

  private static int set(CommandSourceStack source, boolean enabled) {
    PerformanceHudOverlay.setEnabled(enabled);
    // Clearing on disable stops a quick re-enable from showing the old numbers during the
    // five-second freshness window.
    if (!enabled) {
      PerformanceHudClientState.clear();
    }
    LocalPlayer localPlayer = Minecraft.m_91087_().f_91074_;
    // There is no integrated-server check here, so single-player also sends the packet in addition
    // to the local recording below.
    if (localPlayer != null && localPlayer.f_108617_ != null) {
      RoomgenNetwork.sendPerfHudToggle(enabled);
    }
    IntegratedServer integrated = Minecraft.m_91087_().m_91092_();
    if (integrated != null) {
      // Recording is switched off on disable as well, but a session is opened only on enable.
      PerformanceRecorder.setRecordingEnabled(enabled);
      if (enabled) {
        PerformanceRecorder.openSession(integrated);
      }
    }
    // On an integrated server the overlay reads the server directly, so only a remote connection
    // is reported as server sync.
    boolean remoteHud = integrated == null && localPlayer != null && localPlayer.f_108617_ != null;
    String mode =
        remoteHud
            ? "client overlay + server sync"
            : "client";
    source.m_288197_(
        () ->
            Component.m_237113_(
                "Roomgen HUD " + (enabled ? "enabled" : "disabled") + " (" + mode + ")"),
        false);
    // Brigadier treats a positive return as success.
    return 1;
  }
}
