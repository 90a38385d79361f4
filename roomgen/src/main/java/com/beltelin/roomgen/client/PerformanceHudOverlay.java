/*
 * Draws a translucent stats panel in the top-left corner after the GUI renders, while the static
 * enabled flag is set. Each drawn frame also reports the client FPS to PerformanceRecorder. After
 * the FPS line, it reads TPS, MSPT and queue depths from an integrated server in this process if
 * one exists. Otherwise it uses the last fresh packet from PerformanceHudClientState, and if there
 * is none it shows a waiting hint. Each line is colored green, yellow or red by fixed thresholds.
 */
package com.beltelin.roomgen.client;

import com.beltelin.roomgen.BeltelinRoomgen;
import com.beltelin.roomgen.api.BeltelinRoomgenAPI;
import com.beltelin.roomgen.network.PerfStatsPacket;
import com.beltelin.roomgen.perf.PerformanceRecorder;
import com.beltelin.roomgen.perf.PerformanceSampler;
import com.beltelin.roomgen.placement.FeatureNodeResolver;
import com.beltelin.roomgen.placement.PlacementQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.server.IntegratedServer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * TPS / MSPT overlay; reads the integrated server when present, otherwise stats synced from the
 * server.
 *
 * <p>Toggle: <code>/roomgen hud on|off</code>.
 */
@Mod.EventBusSubscriber(
    modid = "beltelin_roomgen",
    bus = Mod.EventBusSubscriber.Bus.FORGE,
    value = Dist.CLIENT)
public final class PerformanceHudOverlay {

  /**
   * Starts false, so nothing is drawn until the client command enables it.
   */
  private static boolean enabled;

  private PerformanceHudOverlay() {}

  /** Called by {@link PerformanceHudCommands} (client command). */
  public static void setEnabled(boolean value) {
    enabled = value;
  }

  public static boolean isEnabled() {
    return enabled;
  }

  @SubscribeEvent
  public static void onRenderGui(RenderGuiEvent.Post event) {
    if (!enabled) {
      return;
    }
    Minecraft mc = Minecraft.m_91087_();
    if (mc.f_91066_.f_92062_) {
      return;
    }
    int fps = mc.m_260875_();
    // FPS is reported only while the overlay is enabled and the check above passes, on every frame
    // that reaches this point, whichever data source is drawn afterward.
    PerformanceRecorder.reportClientFpsFromClient(fps);

    GuiGraphics graphics = event.getGuiGraphics();
    Font font = mc.f_91062_;
    int x = 4;
    int y = 4;
    // Font line height (9) plus spacing.
    int lineHeight = 9 + 2;
    int lines = 7;
    int width = 168;
    // The background is sized for seven lines whichever branch draws: 6 + 11 * 7 = 83 pixels tall,
    // with a 2-pixel margin added on the top and left.
    int height = 6 + lineHeight * lines;
    graphics.m_280509_(x - 2, y - 2, x + width, y + height, 0xB0000000);

    drawLine(graphics, font, x, y, "FPS " + fps, colorForFps(fps));
    y += lineHeight;

    IntegratedServer server = mc.m_91092_();
    // The returns make the sources exclusive: an integrated server takes precedence over any
    // received packets.
    if (server != null) {
      renderIntegratedServer(graphics, font, x, y, lineHeight, server);
      return;
    }

    if (PerformanceHudClientState.hasFreshStats()) {
      renderNetworkStats(graphics, font, x, y, lineHeight, PerformanceHudClientState.stats());
      return;
    }

    // Reached only with no integrated server and no packet in the last five seconds.
    drawLine(graphics, font, x, y, "TPS syncing...", 0xAAAAAA);
    drawLine(
        graphics,
        font,
        x,
        y + lineHeight,
        "run /roomgen hud on if blank",
        0x888888);
  }

  private static void renderIntegratedServer(
      GuiGraphics graphics, Font font, int x, int y, int lineHeight, IntegratedServer server) {
    float mspt = server.m_129903_();
    float lastMspt = PerformanceSampler.lastMspt();
    double tps = PerformanceSampler.tpsFromMspt(mspt);

    drawLine(
        graphics,
        font,
        x,
        y,
        String.format("TPS %.1f", tps),
        colorForTps(tps));
    y += lineHeight;
    // The color uses the larger of the last and average values, so one slow tick alone can turn
    // the line red: last 90 with average 40 gives red.
    drawLine(
        graphics,
        font,
        x,
        y,
        String.format("MSPT last %.1f avg %.1f", lastMspt, mspt),
        colorForMspt(Math.max(lastMspt, mspt)));
    y += lineHeight;
    drawLine(
        graphics,
        font,
        x,
        y,
        String.format(
            "MSPT 1s min %.1f max %.1f",
            PerformanceSampler.windowMinMspt(), PerformanceSampler.windowMaxMspt()),
        colorForMspt(PerformanceSampler.windowMaxMspt()));
    y += lineHeight;

    // Queue depths come from static placement state in this process, which holds the integrated
    // server.
    if (!BeltelinRoomgen.isSetupComplete() || !BeltelinRoomgenAPI.isEnabled()) {
      drawLine(graphics, font, x, y, "roomgen off", 0xFFAA00);
    } else {
      drawLine(
          graphics,
          font,
          x,
          y,
          "rooms q " + PlacementQueue.queueDepth() + " active "
              + PlacementQueue.activePlacementCount(),
          0x55FF55);
      y += lineHeight;
      drawLine(
          graphics,
          font,
          x,
          y,
          "features q " + FeatureNodeResolver.queueDepth(),
          0x55FFFF);
    }
    // In the roomgen-off branch y advances only here, so the log line sits directly under the off
    // notice; with queues shown it lands after the features line.
    y += lineHeight;
    drawLine(
        graphics,
        font,
        x,
        y,
        "log: logs/beltelin_roomgen-perf.csv",
        0x888888);
  }

  private static void renderNetworkStats(
      GuiGraphics graphics, Font font, int x, int y, int lineHeight, PerfStatsPacket stats) {
    drawLine(
        graphics,
        font,
        x,
        y,
        String.format("TPS %.1f (server)", stats.tps()),
        colorForTps(stats.tps()));
    y += lineHeight;
    drawLine(
        graphics,
        font,
        x,
        y,
        String.format(
            "MSPT last %.1f avg %.1f", stats.msptLast(), stats.msptAvg()),
        colorForMspt(Math.max(stats.msptLast(), stats.msptAvg())));
    y += lineHeight;
    drawLine(
        graphics,
        font,
        x,
        y,
        String.format("MSPT 1s min %.1f max %.1f", stats.msptMin(), stats.msptMax()),
        colorForMspt(stats.msptMax()));
    y += lineHeight;

    // The server decides roomgenReady, in place of the two local checks used on the integrated
    // path.
    if (!stats.roomgenReady()) {
      drawLine(graphics, font, x, y, "roomgen off", 0xFFAA00);
    } else {
      drawLine(
          graphics,
          font,
          x,
          y,
          "rooms q " + stats.roomsQueue() + " active " + stats.roomsActive(),
          0x55FF55);
      y += lineHeight;
      drawLine(
          graphics,
          font,
          x,
          y,
          "features q " + stats.featuresQueue(),
          0x55FFFF);
    }
    y += lineHeight;
    drawLine(
        graphics,
        font,
        x,
        y,
        "log: server logs/beltelin_roomgen-perf.csv",
        0x888888);
  }

  private static void drawLine(
      GuiGraphics graphics, Font font, int x, int y, String text, int color) {
    graphics.m_280056_(font, text, x, y, color, true);
  }

  /**
   * The thresholds are inclusive, so 60 is green and 45 is yellow.
   */
  private static int colorForFps(int fps) {
    if (fps >= 60) {
      return 0x55FF55;
    }
    if (fps >= 30) {
      return 0xFFFF55;
    }
    return 0xFF5555;
  }

  /**
   * 19.0 and above is green and 15.0 up to 19.0 is yellow, so 17.3 is yellow and 14.9 is red.
   */
  private static int colorForTps(double tps) {
    if (tps >= 19.0) {
      return 0x55FF55;
    }
    if (tps >= 15.0) {
      return 0xFFFF55;
    }
    return 0xFF5555;
  }

  /**
   * Lower is better here: 50 ms or less, the length of one tick at 20 TPS, is green; up to 80 is
   * yellow; above that is red.
   */
  private static int colorForMspt(float mspt) {
    if (mspt <= 50.0F) {
      return 0x55FF55;
    }
    if (mspt <= 80.0F) {
      return 0xFFFF55;
    }
    return 0xFF5555;
  }
}
