/*
 * Follows one server through its life in a fixed order, each test relying on the state the earlier
 * ones left. The order is fresh load and config, KubeJS bindings, entry bootstrap on the first
 * tick, cache clearing on config and datapack reload, stop and restart with saved data, and the
 * first-join teleport. Setup writes three rooms, a sector-3 file listing alpha and an override
 * that makes base_room unique, then waits for the classifier before any test runs.
 */
package com.beltelin.roomgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltelin.roomgen.api.BeltelinRoomgenAPI;
import com.beltelin.roomgen.integration.RoomgenBridge;
import com.beltelin.roomgen.placement.OnceOnlyCycle;
import com.beltelin.roomgen.placement.PlacedRoomRegistry;
import com.beltelin.roomgen.placement.PlacementQueue;
import com.beltelin.roomgen.placement.RoomClassifier;
import com.beltelin.roomgen.placement.RoomPicker;
import com.beltelin.roomgen.placement.StructureLoader;

import dev.latvian.mods.kubejs.KubeJS;
import dev.latvian.mods.kubejs.script.ScriptManager;
import dev.latvian.mods.kubejs.script.ScriptType;
import dev.latvian.mods.rhino.Context;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraftforge.fml.loading.StandInLoader;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The mod's lifecycle on a fresh game dir: load, config written, KubeJS plugin, entry bootstrap, reloads, join, stop/restart. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LifecycleTest {
    @TempDir
    static Path dir;
    static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.create(dir, null);
        host.room("base_room");
        host.room("alpha");
        host.room("beta");
        sectorFile("sector3", "alpha");
        // the pack marks base_room a setpiece, so its placement enters the once-only cycle
        Path sectors = dir.resolve("kubejs/config/sectors");
        Files.writeString(sectors.resolve("room_class_overrides.json"), "{\"base_room\":\"unique\"}");
        host.start();
        awaitClasses();
    }

    @Test
    @Order(1)
    void loadWritesFreshConfigAndEndsReady() throws Exception {
        assertTrue(TestHost.log().contains("[roomgen] Java placement engine ready"));
        assertTrue(BeltelinRoomgen.isSetupComplete());
        // With no config given, the written file must equal the bundled defaults; line endings are
        // normalised so a CRLF copy on either side still matches.
        try (InputStream in = getClass().getClassLoader()
                .getResourceAsStream("defaultconfigs/beltelin_roomgen-server.toml")) {
            String defaults = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(defaults.replace("\r\n", "\n"),
                    Files.readString(dir.resolve("config/beltelin_roomgen-server.toml")).replace("\r\n", "\n"));
        }
        assertEquals("dev", Files.readString(dir.resolve("config/beltelin_roomgen.version")).trim());
        // A fresh dir has nothing to migrate, so no backup may exist.
        assertFalse(Files.exists(dir.resolve("config/beltelin_roomgen-server.toml.bak")));
    }

    @Test
    @Order(2)
    void kubeJsPluginBindsApiAndEvaluatesBundledBridge() throws Exception {
        // Both the startup and the server script managers must bind the API and bridge classes
        // under the names BeltelinRoomgen and RoomgenBridge.
        for (ScriptType type : List.of(ScriptType.STARTUP, ScriptType.SERVER)) {
            ScriptManager manager = KubeJS.getScriptManager(type);
            assertSame(BeltelinRoomgenAPI.class, manager.topLevelScope.get("BeltelinRoomgen"));
            assertSame(RoomgenBridge.class, manager.topLevelScope.get("RoomgenBridge"));
        }
        assertTrue(BeltelinRoomgenAPI.isReady());
        ScriptManager startup = KubeJS.getStartupScriptManager();
        List<Context.Evaluated> evaluated = startup.context.getEvaluated();
        // With no user bridge under kubejs, the bridge bundled in the mod's resources is the
        // single startup script. It is evaluated in the startup top-level scope with the
        // resource's exact text.
        assertEquals(1, evaluated.size());
        assertEquals("beltelin_roomgen:bridge/roomgen_bridge.js", evaluated.get(0).sourceName());
        assertSame(startup.topLevelScope, evaluated.get(0).scope());
        try (InputStream in = getClass().getResourceAsStream("/bridge/roomgen_bridge.js")) {
            assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8), evaluated.get(0).source());
        }
    }

    @Test
    @Order(3)
    void bootstrapSeedsEntryNodeAndConnectorsAndQueuesBaseRoom() {
        BlockPos e = TestHost.ENTRY;
        // Nothing is queued before the first tick; the bootstrap does its work on tick 1.
        assertFalse(PlacementQueue.isNodePending(host.overworld, e));
        host.tick(1);
        // After that tick 25 chunks are forced, the spawn node sits at the entry, and four
        // connectors lie 22 blocks out along each horizontal axis, each with its own facing.
        assertEquals(25, host.overworld.m_7726_().forcedChunks().size());
        assertEquals("kubejs:room_node_block_spawn", id(e));
        assertEquals("kubejs:room_node_connector[north]", id(e.m_7918_(0, 0, -22)));
        assertEquals("kubejs:room_node_connector[south]", id(e.m_7918_(0, 0, 22)));
        assertEquals("kubejs:room_node_connector[west]", id(e.m_7918_(-22, 0, 0)));
        assertEquals("kubejs:room_node_connector[east]", id(e.m_7918_(22, 0, 0)));
        assertTrue(PlacementQueue.isNodePending(host.overworld, e));
        assertTrue(TestHost.log().contains("spawn queued room=base_room"));
    }

    @Test
    @Order(4)
    void configAndDatapackReloadClearCaches() throws Exception {
        // pick resolves sector 3 at a fixed far point, so the sector file alone decides the room.
        // Rewriting the file to beta changes nothing until the config reload clears the cached
        // room list.
        assertEquals("alpha", pick());
        sectorFile("sector3", "beta");
        assertEquals("alpha", pick()); // cached list
        StandInLoader.reloadConfig();
        assertTrue(TestHost.log().contains("[roomgen] config reloaded"));
        assertEquals("beta", pick());

        // The file goes back to alpha while beta's slice 1 is still cached from the last pick. The
        // datapack reload must drop that template and clear the room list again.
        sectorFile("sector3", "alpha");
        ResourceLocation slice = new ResourceLocation("backrooms", "slice1/beta");
        assertTrue(StructureLoader.isCached(slice));
        host.server.reloadResources();
        host.tick(1);
        assertFalse(StructureLoader.isCached(slice));
        assertEquals("alpha", pick());
    }

    @Test
    @Order(5)
    void stopSavesRegistryAndCycleAndRestartRestoresThem() throws Exception {
        // The tick count gives the spawn room time to be placed near the joined player.
        host.join("Builder", TestHost.ENTRY); // near the entry: its chunks load and the spawn room is placed
        host.tick(40);
        assertTrue(PlacedRoomRegistry.INSTANCE.hasAt(TestHost.ENTRY, Level.f_46428_));
        // Stopping empties the in-memory registry and writes the rooms file and the once-only
        // cycle file under world/data, both naming base_room.
        host.stop();
        assertFalse(PlacedRoomRegistry.INSTANCE.hasAt(TestHost.ENTRY, Level.f_46428_));
        Path data = dir.resolve("world/data");
        assertTrue(Files.readString(data.resolve("beltelin_roomgen_rooms.json")).contains("\"base_room\""));
        assertTrue(Files.readString(data.resolve("beltelin_roomgen_once_only_cycle.json")).contains("\"base_room\""));

        // Only log text after this offset is searched, so messages from the first start cannot
        // satisfy the restart check.
        int logBefore = TestHost.log().length();
        host.start();
        awaitClasses();
        assertTrue(PlacedRoomRegistry.INSTANCE.hasAt(TestHost.ENTRY, Level.f_46428_));
        // the cycle is seeded from the registry before the classes are known, so only the saved history blocks it
        assertFalse(OnceOnlyCycle.INSTANCE.canPlace(Level.f_46428_, "base_room"));
        host.tick(2);
        // Within two ticks the bootstrap finds the spawn room already recorded and does not queue
        // it again.
        assertTrue(TestHost.log().substring(logBefore).contains("spawn already in placed-room registry"));
        assertFalse(PlacementQueue.isNodePending(host.overworld, TestHost.ENTRY));
    }

    @Test
    @Order(6)
    void firstJoinFarFromEntryTeleportsOnce() {
        // A first join at 0, 64, 0 must move the player to the entry at x -1000.5, y 23, z -1000.5
        // and tell them so.
        ServerPlayer player = host.join("Newcomer", new BlockPos(0, 64, 0));
        host.tick(1);
        assertEquals(-1000.5, player.m_20185_());
        assertEquals(23.0, player.m_20186_());
        assertEquals(-1000.5, player.m_20189_());
        assertTrue(TestHost.text(player.receivedMessages()).contains("Teleported to backrooms entry"));

        // Logging out, moving back to the origin and logging in again must leave the player at
        // 0.5, 64.0: the teleport happens on the first join only.
        host.server.removePlayer(player);
        player.m_6034_(0.5, 64, 0.5);
        host.server.logIn(player);
        host.tick(1);
        assertEquals(0.5, player.m_20185_());
        assertEquals(64.0, player.m_20186_());
    }

    private static String pick() {
        // Sector 3 at x and z 50,000, y 48.
        return RoomPicker.pickRoom(host.overworld, 3, 50_000, 48, 50_000);
    }

    private static void sectorFile(String name, String room) throws Exception {
        Path sectors = dir.resolve("kubejs/config/sectors");
        Files.createDirectories(sectors);
        // Writes a rooms list holding one room, replacing any earlier file of that name.
        Files.writeString(sectors.resolve(name + ".json"), "{\"rooms\":[\"" + room + "\"]}");
    }

    /** The classifier runs on its own thread from server start; placement must see the classes. */
    private static void awaitClasses() throws InterruptedException {
        // Waits up to 500 rounds of 10 ms, about 5 s, before the final assertion.
        for (int i = 0; i < 500 && !RoomClassifier.hasData(); i++) {
            Thread.sleep(10);
        }
        assertTrue(RoomClassifier.hasData());
    }

    private static String id(BlockPos pos) {
        BlockState state = host.overworld.m_8055_(pos);
        String id = String.valueOf(ForgeRegistries.BLOCKS.getKey(state.m_60734_()));
        // Appends the lower-case facing in brackets when the state passes the property check, e.g.
        // kubejs:room_node_connector[north]; otherwise it returns the bare block id.
        return state.m_61138_(BlockStateProperties.f_61374_)
                ? id + "[" + state.m_61143_(BlockStateProperties.f_61374_).toString().toLowerCase() + "]"
                : id;
    }
}
