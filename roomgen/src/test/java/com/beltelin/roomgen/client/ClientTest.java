/*
 * Drives the perf HUD, its server-to-client stats sync and the void fog through one shared
 * TestHost. start() seeds the config with a [fog] section. Commands go through host.runClient, and
 * TestHost.renderHud returns the overlay as text lines. Fog is checked by posting Forge
 * ViewportEvent fog events and reading what the handlers left on them. The tests change shared
 * client state (FPS, the singleplayer server, the player's position) and the server config, which
 * later tests in the class then see.
 */
package com.beltelin.roomgen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltelin.roomgen.TestHost;
import com.beltelin.roomgen.network.PerfStatsPacket;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.loading.StandInLoader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The perf HUD (integrated and remote), its server sync, and the void fog. */
class ClientTest {
    @TempDir
    static Path dir;
    static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        // Colours 0.25/0.5/0.75 and near 6 and far 30 are the values assertFog expects whenever
        // fog is applied.
        host = TestHost.create(dir, "[fog]\nred = 0.25\ngreen = 0.5\nblue = 0.75\nnear = 6.0\nfar = 30.0\n");
        host.room("base_room");
        host.start();
        host.join("Dev", TestHost.ENTRY);
        host.tick(60); // the bootstrap room is placed: the queue is empty
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void hudCommandDrawsIntegratedServerStatsUntilTurnedOff() throws Exception {
        ServerPlayer player = host.join("Local", TestHost.ENTRY);
        // A fixed FPS makes the first HUD line exactly "FPS 75".
        Minecraft.m_91087_().setFps(75);
        assertEquals("Roomgen HUD enabled (client)", host.runClient(player, "/roomgen hud on"));
        host.tick(20);
        List<String> lines = TestHost.renderHud();
        assertEquals("FPS 75", lines.get(0));
        assertTrue(lines.get(1).matches("TPS [0-9.]+"), lines.get(1));
        assertTrue(lines.get(2).startsWith("MSPT last ") && lines.get(3).startsWith("MSPT 1s min "), lines::toString);
        assertEquals(List.of("rooms q 0 active 0", "features q 0", "log: logs/beltelin_roomgen-perf.csv"),
                lines.subList(4, 7));
        // Set back to false right after the check. Otherwise every later renderHud in the class
        // would return no lines.
        Minecraft.m_91087_().f_91066_.f_92062_ = true;
        assertEquals(List.of(), TestHost.renderHud(), "hidden GUI draws no overlay");
        Minecraft.m_91087_().f_91066_.f_92062_ = false;

        assertEquals("Roomgen HUD disabled (client)", host.runClient(player, "/roomgen hud off"));
        assertEquals(List.of(), TestHost.renderHud());
        host.runClient(player, "/roomgen hud");
        assertEquals("FPS 75", TestHost.renderHud().get(0), "bare /roomgen hud toggles it back on");
        // Turned off again so the overlay does not stay on for the next test.
        host.runClient(player, "/roomgen hud off");
    }

    @Test
    void remoteHudShowsStatsTheServerSyncsEvery20Ticks() throws Exception {
        ServerPlayer player = host.join("Remote", TestHost.ENTRY);
        // Without a singleplayer server the client takes the remote path, and the HUD reports
        // synced server stats marked "(server)".
        Minecraft.m_91087_().setSingleplayerServer(null);
        assertEquals("Roomgen HUD enabled (client overlay + server sync)", host.runClient(player, "/roomgen hud on"));
        List<String> lines = TestHost.renderHud();
        assertTrue(lines.get(1).matches("TPS [0-9.]+ \\(server\\)"), lines::toString);
        assertEquals(List.of("rooms q 0 active 0", "features q 0", "log: server logs/beltelin_roomgen-perf.csv"),
                lines.subList(4, 7));

        // Ticks until the server tick count is a multiple of 20, the broadcast tick, so the counts
        // below land exactly between and on broadcasts.
        while (host.server.m_129921_() % 20 != 0) {
            host.tick(1);
        }
        PerfStatsPacket synced = PerformanceHudClientState.stats();
        assertNotNull(synced);
        // After 19 more ticks no broadcast has come, so the very same packet object must still be
        // held. The 20th tick brings a new one.
        host.tick(19);
        assertSame(synced, PerformanceHudClientState.stats(), "no packet between broadcasts");
        host.tick(1);
        assertNotSame(synced, PerformanceHudClientState.stats(), "a fresh packet on the 20th tick");

        host.runClient(player, "/roomgen hud off");
        // 40 ticks span two broadcast ticks, and still no stats arrive once the subscription is
        // off.
        host.tick(40);
        assertNull(PerformanceHudClientState.stats(), "the server stops syncing once unsubscribed");

        host.runClient(player, "/roomgen hud on");
        // Subscribed again, then removed, so this player is the last subscriber to leave. The row
        // count is taken after removal, and 40 ticks must add no row.
        host.server.removePlayer(player);
        Path csv = host.gameDir.resolve("logs/beltelin_roomgen-perf.csv");
        int rows = Files.readAllLines(csv).size();
        host.tick(40);
        assertEquals(rows, Files.readAllLines(csv).size(), "recording stops when the last subscriber logs out");
    }

    @Test
    void voidFogUsesConfigInCutoutSectorsAndToggles() throws Exception {
        ServerPlayer player = host.join("Fog", TestHost.ENTRY);
        // node 644 blocks east of the overworld centre (-1000): sector 6, which has a panel cutout
        Minecraft.m_91087_().f_91074_.m_6034_(-356.5, 48, -1000.5);
        // Fog applies here with the seeded config values.
        assertFog(true, 6f, 30f);
        assertEquals("Void fog disabled (client only)", host.runClient(player, "/voidfog off"));
        assertFog(false, 0f, 0f);
        assertEquals("Void fog enabled (client only)", host.runClient(player, "/voidfog on"));
        assertFog(true, 6f, 30f);

        Path config = host.gameDir.resolve("config/beltelin_roomgen-server.toml");
        // Raises near to 40, past the far value of 30, to reach the clamp checked below.
        Files.writeString(config, Files.readString(config).replace("near = 6.0", "near = 40.0"));
        StandInLoader.reloadConfig();
        assertFog(true, 40f, 42f); // far is kept at least near + 2

        Minecraft.m_91087_().f_91074_.m_6034_(-999.5, 48, -999.5); // sector 0: no cutout
        assertFog(false, 0f, 0f);
    }

    /**
     * Posts a colour event that starts at 0.9 grey and a fog event with near 0 and far 192, then
     * reads both back. post returns whether the fog event was cancelled. Applied fog must replace
     * colour and distances with the config values and cancel the event. Otherwise both events come
     * back unchanged and uncancelled.
     */
    private static void assertFog(boolean applied, float near, float far) {
        ViewportEvent.ComputeFogColor color = new ViewportEvent.ComputeFogColor(new Camera(), 0.9f, 0.9f, 0.9f);
        MinecraftForge.EVENT_BUS.post(color);
        ViewportEvent.RenderFog fog = new ViewportEvent.RenderFog(new Camera(), 0f, 192f);
        boolean canceled = MinecraftForge.EVENT_BUS.post(fog);
        if (applied) {
            assertEquals(List.of(0.25f, 0.5f, 0.75f, near, far),
                    List.of(color.getRed(), color.getGreen(), color.getBlue(),
                            fog.getNearPlaneDistance(), fog.getFarPlaneDistance()));
            assertTrue(canceled);
        } else {
            assertEquals(List.of(0.9f, 0.9f, 0.9f, 0f, 192f),
                    List.of(color.getRed(), color.getGreen(), color.getBlue(),
                            fog.getNearPlaneDistance(), fog.getFarPlaneDistance()));
            assertFalse(canceled);
        }
    }
}
