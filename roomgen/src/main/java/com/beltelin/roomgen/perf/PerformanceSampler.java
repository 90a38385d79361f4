/*
 * markTickStart and markTickEnd are meant to be called in pairs around each tick. The end call
 * turns the elapsed nanoseconds into milliseconds, stores that as the last value and folds it into
 * a min/max window that restarts every 20 ticks.
 */
package com.beltelin.roomgen.perf;

/**
 * Rolling server tick timing for spike detection and HUD stats.
 */
public final class PerformanceSampler {
    private static long tickStartNanos;
    private static volatile float lastMspt;
    private static volatile float windowMinMspt;
    private static volatile float windowMaxMspt;
    private static int windowTicks;
    private static final int WINDOW_SIZE = 20;

    private PerformanceSampler() {}

    public static void markTickStart() {
        tickStartNanos = System.nanoTime();
    }

    public static void markTickEnd() {
        // Zero means no start mark is pending, so an end without a start is ignored; clearing it
        // below allows only one end per start.
        if (tickStartNanos == 0L) {
            return;
        }
        float mspt = (System.nanoTime() - tickStartNanos) / 1_000_000f;
        tickStartNanos = 0L;
        lastMspt = mspt;

        // The first tick of each window overwrites min and max instead of comparing. Between
        // resets the values cover a partly filled window.
        if (windowTicks == 0) {
            windowMinMspt = mspt;
            windowMaxMspt = mspt;
        } else {
            windowMinMspt = Math.min(windowMinMspt, mspt);
            windowMaxMspt = Math.max(windowMaxMspt, mspt);
        }
        windowTicks++;
        if (windowTicks >= WINDOW_SIZE) {
            windowTicks = 0;
        }
    }

    public static float lastMspt() {
        return lastMspt;
    }

    public static float windowMinMspt() {
        return windowMinMspt;
    }

    public static float windowMaxMspt() {
        return windowMaxMspt;
    }

    public static double tpsFromMspt(float mspt) {
        // Non-positive input reports the full 20; otherwise it returns 1000/mspt capped at 20,
        // e.g. 80 ms gives 12.5 and 25 ms gives 20.
        if (mspt <= 0f) {
            return 20.0;
        }
        return Math.min(20.0, 1000.0 / mspt);
    }
}
