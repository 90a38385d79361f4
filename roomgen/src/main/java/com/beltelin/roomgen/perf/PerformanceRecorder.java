/*
 * Appends performance rows to a CSV file under the game directory's logs folder while recording is
 * on. openSession writes a comment line and the column header when no header has been written yet
 * or the server differs from the one last seen. onServerTickEnd adds a 'spike' row for slow ticks
 * and a 'sample' row on interval ticks. Each row combines PerformanceSampler timings, placement
 * queue depths, the last reported client FPS and the position of one chosen player.
 */
package com.beltelin.roomgen.perf;

import com.beltelin.roomgen.BeltelinRoomgen;
import com.beltelin.roomgen.api.BeltelinRoomgenAPI;
import com.beltelin.roomgen.placement.FeatureNodeResolver;
import com.beltelin.roomgen.placement.PlacementQueue;
import com.beltelin.roomgen.util.TickPhase;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.loading.FMLPaths;

public final class PerformanceRecorder {
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Ticks at or above this many milliseconds get a 'spike' row; 50 ms is one tick's length at 20
     * ticks per second.
     */
    private static final float SPIKE_MSPT = 50f;

    private static Path logPath;
    private static boolean headerWritten;
    /**
     * Held weakly so the recorder does not keep a stopped server reachable; compared by identity
     * to detect a new session.
     */
    private static WeakReference<MinecraftServer> sessionServer = new WeakReference<>(null);
    /**
     * volatile so a change is seen by whichever thread next reads it.
     */
    private static volatile boolean recordingEnabled;
    /**
     * Stays -1 until the first FPS report, and is written into rows as is.
     */
    private static final AtomicInteger lastClientFps = new AtomicInteger(-1);

    private PerformanceRecorder() {}

    public static boolean isRecordingEnabled() {
        return recordingEnabled;
    }

    public static void setRecordingEnabled(boolean enabled) {
        recordingEnabled = enabled;
    }

    public static Path logPath() {
        // Resolved on first use and cached for later calls.
        if (logPath == null) {
            logPath = FMLPaths.GAMEDIR.get().resolve("logs").resolve("beltelin_roomgen-perf.csv");
        }
        return logPath;
    }

    public static void openSession(MinecraftServer server) {
        // Does nothing while recording is off, so callers must enable recording first.
        if (!recordingEnabled) {
            return;
        }
        try {
            Files.createDirectories(logPath().getParent());
            // The file can end up holding several header blocks, each preceded by a '#
            // session_started' line, so readers must skip lines starting with '#'.
            if (!headerWritten || sessionServer.get() != server) { // a new world starts a new session
                sessionServer = new WeakReference<>(server);
                String sessionLine = "# session_started=" + STAMP.format(LocalDateTime.now())
                        + " world=" + server.m_129910_().m_5462_() + System.lineSeparator();
                Files.writeString(
                        logPath(),
                        sessionLine + csvHeader() + System.lineSeparator(),
                        StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND
                );
                // Set only after a successful write, because an IOException jumps to the catch
                // first, so a failed write is retried on the next openSession.
                headerWritten = true;
            }
            BeltelinRoomgen.LOGGER.info("[roomgen:perf] recording to {}", logPath().toAbsolutePath());
        } catch (IOException e) {
            BeltelinRoomgen.LOGGER.warn("[roomgen:perf] failed to open perf log", e);
        }
    }

    public static void reportClientFpsFromClient(int fps) {
        lastClientFps.set(fps);
    }

    public static void onServerTickEnd(MinecraftServer server) {
        if (!recordingEnabled) {
            return;
        }
        try {
            float last = PerformanceSampler.lastMspt();
            // A slow tick that also falls on the interval produces two rows for the same tick, one
            // 'spike' and one 'sample'.
            if (last >= SPIKE_MSPT) {
                writeRow(server, "spike", last);
            }
            // Whether this tick qualifies is decided by TickPhase.isIntervalTick with period 20
            // and offset ROOMGEN_GLOBAL_OFFSET.
            if (TickPhase.isIntervalTick(server.m_129921_(), 20, TickPhase.ROOMGEN_GLOBAL_OFFSET)) {
                writeRow(server, "sample", last);
            }
        } catch (Exception e) {
            BeltelinRoomgen.LOGGER.warn("[roomgen:perf] tick record failed", e);
        }
    }

    private static void writeRow(MinecraftServer server, String event, float lastMspt) {
        float avgMspt = server.m_129903_();
        double tps = PerformanceSampler.tpsFromMspt(avgMspt);
        // Queue depths are -1 until setup is complete and the API is enabled, as in the HUD
        // packet.
        int roomsQ = BeltelinRoomgen.isSetupComplete() && BeltelinRoomgenAPI.isEnabled()
                ? PlacementQueue.queueDepth()
                : -1;
        int featuresQ = BeltelinRoomgen.isSetupComplete() && BeltelinRoomgenAPI.isEnabled()
                ? FeatureNodeResolver.queueDepth()
                : -1;
        int fps = lastClientFps.get();

        ServerPlayer player = firstOverworldPlayer(server);
        // Position columns are empty strings when no player is found; the int cast truncates
        // toward zero, so -3.7 becomes -3.
        String px = player == null ? "" : Integer.toString((int) player.m_20185_());
        String py = player == null ? "" : Integer.toString((int) player.m_20186_());
        String pz = player == null ? "" : Integer.toString((int) player.m_20189_());
        // Column order must match csvHeader: 14 fields, mspt values at two decimals, tps at one,
        // and %n ends the row with the platform line separator.
        String row = String.format(
                "%d,%s,%d,%.2f,%.2f,%.2f,%.2f,%.1f,%d,%d,%s,%s,%s,%s%n",
                server.m_129921_(),
                event,
                fps,
                lastMspt,
                avgMspt,
                PerformanceSampler.windowMinMspt(),
                PerformanceSampler.windowMaxMspt(),
                tps,
                roomsQ,
                featuresQ,
                px,
                py,
                pz,
                player == null ? "minecraft:overworld" : player.m_9236_().m_46472_().m_135782_()
        );
        appendLine(row);
    }

    /**
     * Prefers the first player in the level returned for Level.f_46428_, then the first player in
     * the server list, else null.
     */
    private static ServerPlayer firstOverworldPlayer(MinecraftServer server) {
        ServerLevel overworld = server.m_129880_(Level.f_46428_);
        if (overworld != null && !overworld.m_6907_().isEmpty()) {
            return overworld.m_6907_().get(0);
        }
        if (server.m_6846_().m_11314_().isEmpty()) {
            return null;
        }
        return server.m_6846_().m_11314_().get(0);
    }

    /**
     * Files.writeString opens, appends and closes the file on each call; on an IOException the row
     * is dropped after logging.
     */
    private static void appendLine(String line) {
        try {
            Files.writeString(logPath(), line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            BeltelinRoomgen.LOGGER.warn("[roomgen:perf] write failed", e);
        }
    }

    private static String csvHeader() {
        return "game_tick,event,fps,mspt_last,mspt_avg,mspt_1s_min,mspt_1s_max,tps,rooms_q,features_q,player_x,player_y,player_z,dimension";
    }
}
