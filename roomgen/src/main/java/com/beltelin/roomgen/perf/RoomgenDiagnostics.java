/*
 * Counts placement events that other code reports through the on* methods, and times every server
 * tick on its own, separately from PerformanceSampler. Every 600 ticks the tick handler calls
 * report. report drains the counters, reads the placement queues, and logs a summary line plus
 * warnings for failures, stalls, an old pending node, frequent spikes and heavy rejection. An idle
 * window logs a short line only when activity first stops, and server stop zeroes all counters and
 * window state.
 */
package com.beltelin.roomgen.perf;

import com.beltelin.roomgen.placement.FeatureNodeResolver;
import com.beltelin.roomgen.placement.PlacementQueue;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Lightweight health counters for tick lag and placement stalls — logs at INFO without debug mode.
 */
@Mod.EventBusSubscriber(modid = "beltelin_roomgen", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RoomgenDiagnostics {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * 600 ticks is 30 seconds at 20 ticks per second, which the '30s window' log wording assumes.
     */
    private static final int REPORT_INTERVAL_TICKS = 600;
    private static final float SPIKE_MSPT = 50f;
    /** ~60s at 20 TPS before a pending node counts as stuck. */
    private static final long STUCK_PENDING_TICKS = 1200L;

    /**
     * Atomic so on* calls can increment while report drains them with getAndSet, with no count
     * lost between read and reset.
     */
    private static final AtomicInteger COMPLETED = new AtomicInteger();
    private static final AtomicInteger FAILED = new AtomicInteger();
    private static final AtomicInteger ENQUEUED = new AtomicInteger();
    private static final AtomicInteger REJECTED = new AtomicInteger();
    private static final AtomicInteger CHUNK_DEFERS = new AtomicInteger();
    private static final AtomicInteger FALLBACKS = new AtomicInteger();
    private static final AtomicInteger SPIKE_TICKS = new AtomicInteger();

    /**
     * Plain statics read and written by the tick handler, report and the stop handler.
     */
    private static long tickStartNs;
    private static float msptSum;
    private static float msptMax;
    private static int msptSamples;
    private static long lastReportTick;
    private static boolean lastWindowQuiet;

    private RoomgenDiagnostics() {}

    public static void onCompleted() {
        COMPLETED.incrementAndGet();
    }

    public static void onFailed() {
        FAILED.incrementAndGet();
    }

    public static void onEnqueued() {
        ENQUEUED.incrementAndGet();
    }

    public static void onRejected() {
        REJECTED.incrementAndGet();
    }

    public static void onChunkDefer() {
        CHUNK_DEFERS.incrementAndGet();
    }

    public static void onFallback() {
        FALLBACKS.incrementAndGet();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.START) {
            tickStartNs = System.nanoTime();
            return;
        }
        // Skips the end phase when no start was recorded, such as after the stop handler's reset.
        if (tickStartNs == 0L) {
            return;
        }
        float mspt = (System.nanoTime() - tickStartNs) / 1_000_000f;
        msptSum += mspt;
        msptMax = Math.max(msptMax, mspt);
        msptSamples++;
        if (mspt >= SPIKE_MSPT) {
            SPIKE_TICKS.incrementAndGet();
        }

        long tick = event.getServer().m_129921_();
        // lastReportTick starts at 0, so the first report comes once m_129921_ reaches 600, then
        // every 600 ticks after. If the counter is already past 600 on the first tick, a report
        // fires at once.
        if (tick - lastReportTick >= REPORT_INTERVAL_TICKS) {
            lastReportTick = tick;
            report();
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        resetWindow();
        COMPLETED.set(0);
        FAILED.set(0);
        ENQUEUED.set(0);
        REJECTED.set(0);
        CHUNK_DEFERS.set(0);
        FALLBACKS.set(0);
        SPIKE_TICKS.set(0);
        lastReportTick = 0L;
        lastWindowQuiet = false;
    }

    private static void report() {
        int completed = COMPLETED.getAndSet(0);
        int failed = FAILED.getAndSet(0);
        int enqueued = ENQUEUED.getAndSet(0);
        int rejected = REJECTED.getAndSet(0);
        int defers = CHUNK_DEFERS.getAndSet(0);
        int fallbacks = FALLBACKS.getAndSet(0);
        int spikes = SPIKE_TICKS.getAndSet(0);
        // Average over the ticks measured since the last reset, e.g. a sum of 300 over 600 samples
        // gives 0.5; zero samples give 0 rather than NaN.
        float avgMspt = msptSamples == 0 ? 0f : msptSum / msptSamples;
        float maxMspt = msptMax;
        // Clearing tickStartNs here does not lose a tick, because the next start phase sets it
        // again.
        resetWindow();

        int queue = PlacementQueue.queueDepth();
        int active = PlacementQueue.activePlacementCount();
        int pending = PlacementQueue.pendingCount();
        int features = FeatureNodeResolver.queueDepth();

        // defers, active and features are not part of this test, so a window with only chunk
        // defers still counts as quiet.
        boolean quiet = completed == 0 && failed == 0 && enqueued == 0 && rejected == 0
                && fallbacks == 0 && queue == 0 && pending == 0 && spikes == 0;
        if (quiet) {
            // The idle line is logged once per run of quiet windows; later quiet windows return
            // silently until activity clears the flag.
            if (!lastWindowQuiet) {
                LOGGER.info("[roomgen:diag] idle (queue empty, no activity) mspt avg={} max={}",
                        String.format("%.1f", avgMspt),
                        String.format("%.1f", maxMspt));
            }
            lastWindowQuiet = true;
            return;
        }
        lastWindowQuiet = false;

        LOGGER.info(
                "[roomgen:diag] 30s window: completed={} failed={} enqueued={} rejected={} defers={} fallbacks={} | "
                        + "queue={} active={} pending={} features={} | mspt avg={} max={} spikes={}",
                completed,
                failed,
                enqueued,
                rejected,
                defers,
                fallbacks,
                queue,
                active,
                pending,
                features,
                String.format("%.1f", avgMspt),
                String.format("%.1f", maxMspt),
                spikes);

        if (failed > 0) {
            LOGGER.warn(
                    "[roomgen:diag] {} placements failed and fell back to KubeJS this window — "
                            + "check earlier 'placement failed' lines for room names",
                    failed);
        }
        // Flags a window where work was queued but nothing finished and nothing new arrived.
        if (queue > 0 && completed == 0 && enqueued == 0) {
            LOGGER.warn(
                    "[roomgen:diag] queue stalled: depth={} with no completions or enqueues in 30s "
                            + "(active={}, defers={})",
                    queue,
                    active,
                    defers);
        }
        BlockPos stuck = PlacementQueue.oldestPendingAnchor();
        long stuckAge = PlacementQueue.oldestPendingAgeTicks();
        // Requires strictly more than 1200 ticks; the age is read only at report time, so this is
        // checked once per 600 ticks.
        if (stuck != null && stuckAge > STUCK_PENDING_TICKS) {
            LOGGER.warn(
                    "[roomgen:diag] node pending {} ticks at {} — likely chunk-load or claim deadlock",
                    stuckAge,
                    stuck);
        }
        // Ten or more ticks at or over SPIKE_MSPT in one window trigger this warning.
        if (spikes >= 10) {
            LOGGER.warn(
                    "[roomgen:diag] TPS pressure: {} ticks over {}ms in 30s (mspt max={}) while queue={} active={} "
                            + "— consider lowering rooms_per_tick/budget",
                    spikes,
                    (int) SPIKE_MSPT,
                    String.format("%.1f", maxMspt),
                    queue,
                    active);
        }
        // Needs at least one rejection and no more accepts than rejections, e.g. 5 rejected
        // against 5 enqueued warns, but 5 against 6 does not.
        if (rejected > 0 && rejected >= enqueued) {
            LOGGER.warn(
                    "[roomgen:diag] {} enqueue rejections vs {} accepts — queue cap or claim contention is pushing work to KubeJS",
                    rejected,
                    enqueued);
        }
    }

    /**
     * Clears only the mspt window and the pending start time; the counters and lastWindowQuiet are
     * left untouched.
     */
    private static void resetWindow() {
        msptSum = 0f;
        msptMax = 0f;
        msptSamples = 0;
        tickStartNs = 0L;
    }
}
