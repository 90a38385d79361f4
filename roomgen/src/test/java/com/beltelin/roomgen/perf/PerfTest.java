/*
 * Checks the perf CSV written while the HUD is recording and the periodic diagnostics log line, on
 * one shared TestHost. The first test toggles recording with /roomgen hud and counts CSV rows. The
 * second ticks to a diagnostics window boundary, then reads the log in steps of 600 ticks.
 */
package com.beltelin.roomgen.perf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltelin.roomgen.TestHost;
import com.beltelin.roomgen.api.BeltelinRoomgenAPI;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The perf CSV while recording, and the diagnostics window line. */
class PerfTest {
    @TempDir
    static Path dir;
    static TestHost host;
    static ServerPlayer player;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.create(dir, null);
        host.room("base_room");
        host.start();
        // Offset 10 east and 12 north of the entry, which gives the block position -989, 48, -1011
        // that the CSV rows must report.
        player = host.join("Dev", TestHost.ENTRY.m_7918_(10, 0, -12));
        host.tick(60);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void recordingWritesHeaderAndSampleRowsToPerfCsv() throws Exception {
        Path csv = host.gameDir.resolve("logs/beltelin_roomgen-perf.csv");
        host.runClient(player, "/roomgen hud on");
        // 40 ticks of recording yield exactly two sample rows.
        host.tick(40);
        List<String> lines = Files.readAllLines(csv);
        assertTrue(lines.get(0).startsWith("# session_started="), lines.get(0));
        assertEquals("game_tick,event,fps,mspt_last,mspt_avg,mspt_1s_min,mspt_1s_max,tps,rooms_q,features_q,"
                + "player_x,player_y,player_z,dimension", lines.get(1));
        List<String[]> samples = lines.stream().skip(2).map(l -> l.split(","))
                .filter(r -> r[1].equals("sample")).toList();
        assertEquals(2, samples.size(), lines::toString);
        String where = "-989,48,-1011"; // the player's block position
        for (String[] row : samples) {
            // Samples fall where (tick + 7) is a multiple of 20, on ticks 13, 33, 53 and so on.
            assertEquals(0, (Long.parseLong(row[0]) + 7) % 20, "sampled on the 20-tick phase");
            // Columns 8 to 13: rooms_q, features_q, player x, y, z and the dimension.
            assertEquals("0,0," + where + ",minecraft:overworld", String.join(",", List.of(row).subList(8, 14)));
        }

        host.runClient(player, "/roomgen hud off");
        host.tick(40);
        assertEquals(lines.size(), Files.readAllLines(csv).size(), "no rows once recording stops");
        host.runClient(player, "/roomgen hud on");
        // 20 ticks add one sample. The file is appended, so it keeps one header and three samples.
        host.tick(20);
        host.runClient(player, "/roomgen hud off");
        List<String> again = Files.readAllLines(csv);
        assertEquals(1, again.stream().filter(l -> l.startsWith("game_tick,")).count(), "header written once");
        assertEquals(3, again.stream().filter(l -> l.contains(",sample,")).count());
    }

    @Test
    void diagnosticsLogsBusyThenIdleWindowEvery600Ticks() {
        // guard caps the alignment loop near 600 ticks, so a missing window line fails the
        // assertion instead of looping forever.
        int guard = 0;
        int before = diagLines();
        while (diagLines() == before && guard++ <= 600) {
            host.tick(1); // align on a window boundary
        }
        assertTrue(guard <= 600, "a window line within 600 ticks");
        before = diagLines();
        // Enqueued right after a window line, so its enqueue and completion count in the next
        // window.
        assertTrue(BeltelinRoomgenAPI.tryEnqueueSpawnNode(host.overworld, "minecraft:overworld",
                -954, 48, -1000, "base_room", 1, new CompoundTag()));
        // No line after 599 ticks; the 600th tick closes the window.
        host.tick(599);
        assertEquals(before, diagLines());
        host.tick(1);
        assertTrue(lastDiagLine().contains("[roomgen:diag] 30s window: completed=1 failed=0 enqueued=1 rejected=0"
                + " defers=0 fallbacks=0 | queue=0 active=0 pending=0 features=0 | mspt avg="), lastDiagLine());
        host.tick(600);
        assertTrue(lastDiagLine().contains("[roomgen:diag] idle (queue empty, no activity) mspt avg="), lastDiagLine());
        host.tick(600);
        // Only the busy line and the first idle line were added.
        assertEquals(before + 2, diagLines(), "a quiet window after a quiet one logs nothing");
    }

    private static int diagLines() {
        return (int) TestHost.log().lines().filter(l -> l.contains("[roomgen:diag]")).count();
    }

    private static String lastDiagLine() {
        List<String> diag = TestHost.log().lines().filter(l -> l.contains("[roomgen:diag]")).toList();
        // Returns an empty string while no diagnostics line has been logged.
        return diag.isEmpty() ? "" : diag.get(diag.size() - 1);
    }
}
