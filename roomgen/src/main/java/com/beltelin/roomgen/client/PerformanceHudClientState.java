/*
 * Keeps the most recent server perf packet and its arrival time on the client clock in volatile
 * static fields. The hud command clears them and the overlay reads them, so a reader sees the last
 * value either side has written.
 */
package com.beltelin.roomgen.client;

import com.beltelin.roomgen.network.PerfStatsPacket;

/** Latest perf stats received from the server, for the client HUD. */
public final class PerformanceHudClientState {

  private static volatile PerfStatsPacket lastStats;
  private static volatile long lastUpdateMs;

  private PerformanceHudClientState() {}

  public static void update(PerfStatsPacket stats) {
    lastStats = stats;
    lastUpdateMs = System.currentTimeMillis();
  }

  public static void clear() {
    lastStats = null;
    lastUpdateMs = 0L;
  }

  public static boolean hasFreshStats() {
    // Stats older than 5000 ms count as stale, so the overlay falls back to its syncing hint.
    return lastStats != null && System.currentTimeMillis() - lastUpdateMs < 5000L;
  }

  public static PerfStatsPacket stats() {
    return lastStats;
  }
}
