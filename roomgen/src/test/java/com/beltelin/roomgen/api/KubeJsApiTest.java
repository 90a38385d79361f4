/*
 * Exercises the roomgen public API and the KubeJS bridge against one TestHost that start() creates
 * and stop() shuts down, so every test method shares its world, its queue and these statics. Pack
 * functions are Fn objects that log each call's arguments and answer the shared pick value. A test
 * that reaches a picker sets pick first and clears it in finally. The tests that edit the server
 * TOML keep the original text and write it back, then call reloadConfig in finally, so later tests
 * see the stock settings. Each test works on its own node positions, 46 blocks apart around
 * (-1000, -1000).
 */
package com.beltelin.roomgen.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltelin.roomgen.TestHost;
import com.beltelin.roomgen.integration.RoomgenBridge;

import dev.latvian.mods.kubejs.KubeJS;
import dev.latvian.mods.rhino.BaseFunction;
import dev.latvian.mods.rhino.Context;
import dev.latvian.mods.rhino.NativeObject;
import dev.latvian.mods.rhino.Scriptable;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.loading.StandInLoader;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The KubeJS API on a ready engine and its refusals; the bridge calling the pack's functions. */
class KubeJsApiTest {
    /**
     * Dimension id given as the target of overworld spawns, and the dimension invokePickRoom
     * resolves to get_random_room.
     */
    static final String OW = "minecraft:overworld";
    /**
     * JUnit injects one temporary directory for the whole class, which start() hands to
     * TestHost.create.
     */
    @TempDir
    static Path dir;
    static TestHost host;
    /** What the pack's pickers answer; null plays JavaScript's undefined. */
    static volatile String pick;
    /**
     * Registered with RoomgenBridge in start() before the server starts. Each is built with a null
     * scope and only records calls.
     */
    static final Fn finalize = new Fn(null), feature = new Fn(null), enable = new Fn(null);
    /**
     * randomRoom and forgeRoom are reached through tick_room_node's scope chain. packPick is
     * registered as the pickRoom callback only late in
     * bridgeCallsPackFunctionsAndResolvesPickersFromScope, and it stays registered afterwards.
     */
    static final Fn randomRoom = new Fn(null), forgeRoom = new Fn(null), packPick = new Fn(null);

    /** A pack function: records each call's arguments; answers {@link #pick} (the forge picker: forge_room). */
    static final class Fn extends BaseFunction {
        /**
         * One immutable argument list per call, oldest first. last() reads the newest entry.
         */
        final List<List<Object>> calls = new ArrayList<>();

        /**
         * start() passes inner for the tick_room_node instance, so its scope leads to both
         * pickers. The other instances get null.
         */
        Fn(Scriptable scope) {
            super(scope);
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            // Recorded before answering, so the arguments can be checked even when the bridge
            // ignores the answer.
            calls.add(List.of(args));
            // Identity check against the shared forgeRoom instance: it answers "forge_room"
            // whatever pick holds, and every other Fn answers the current pick.
            return this == forgeRoom ? "forge_room" : pick;
        }
    }

    /**
     * Templates, scope functions and callbacks are all put in place before host.start().
     * bridgeCalls expects enable to have been called exactly once, at server start.
     */
    @BeforeAll
    static void start() throws Exception {
        host = TestHost.create(dir, null);
        for (int s = 1; s <= 4; s++) { // base_room carries a feature node
            host.template("slice" + s + "/base_room", 47, 23, 0, 23, "kubejs:carpet", 10, 1, 10, "kubejs:feature_node");
        }
        host.room("api_room");
        // The pack's startup script: tick_room_node's scope chain holds get_random_room, then the forge picker.
        NativeObject outer = new NativeObject();
        // Outer level of the chain. invokePickRoom for backrooms:room_forge must reach this
        // function, as bridgeCalls checks.
        outer.put("get_random_room_forge_room", forgeRoom);
        // inner is built on outer, so outer follows inner in tick_room_node's chain.
        NativeObject inner = new NativeObject(outer);
        inner.put("get_random_room", randomRoom);
        KubeJS.getStartupScriptManager().topLevelScope.put("tick_room_node", new Fn(inner));
        RoomgenBridge.setFinalizeCallback(finalize);
        RoomgenBridge.setTickFeatureNodeCallback(feature);
        RoomgenBridge.setEnableFeatureNodesCallback(enable);
        host.start();
        host.join("Dev", TestHost.ENTRY);
        host.tick(60);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void apiCallsDoTheirWorkOnAReadyEngine() throws Exception {
        assertTrue(BeltelinRoomgenAPI.isReady());
        // Read first, so the later check counts only the two nodes this test adds, whatever
        // earlier tests left queued.
        int depth = BeltelinRoomgenAPI.getQueueDepth();
        assertTrue(BeltelinRoomgenAPI.tryEnqueueSpawnNode(host.overworld, OW, -954, 48, -1000, "api_room", 1,
                new CompoundTag()));
        assertFalse(BeltelinRoomgenAPI.tryEnqueueLayeredNode(host.overworld, "backrooms:api_level", -1046, 48, -1000,
                "api_room", 1, false, new CompoundTag()), "no profile for the dimension yet");
        // Registering the profile turns the identical call from refused into accepted.
        BeltelinRoomgenAPI.registerDimensionProfile("backrooms:api_level", false, 48, false);
        assertTrue(BeltelinRoomgenAPI.tryEnqueueLayeredNode(host.overworld, "backrooms:api_level", -1046, 48, -1000,
                "api_room", 1, false, new CompoundTag()));
        assertEquals(depth + 2, BeltelinRoomgenAPI.getQueueDepth());
        assertTrue(BeltelinRoomgenAPI.isNodePending(host.overworld, -954, 48, -1000));
        // Lets the queue work through the nodes before the slice paste and the expansion.
        host.tick(40);

        // No ticks pass between this call and the block read below, so the paste happens within
        // the call rather than through the queue.
        assertTrue(BeltelinRoomgenAPI.placeTemplateSlice(host.overworld, -1000, 48, -1092, "api_room", 2));
        assertEquals("kubejs:carpet", blockAt(-1000, 12, -1092), "slice 2 is pasted 12 blocks up at once");

        // Expansion consults the picker, so pick must name an existing room for a neighbour to be
        // queued.
        pick = "api_room";
        Path config = host.gameDir.resolve("config/beltelin_roomgen-server.toml");
        // The original text is kept so that finally can restore it whatever fails in between.
        String toml = Files.readString(config);
        try {
            assertTrue(BeltelinRoomgenAPI.tryExpandGraphFromNode(host.overworld, -954, 48, -1000));
            assertFalse(BeltelinRoomgenAPI.isNodePending(host.overworld, -908, 48, -1000), "expansion only on complete");
            // Flips the flag in the file, and reloadConfig applies it. The second expansion from
            // the same node then queues its neighbour 46 blocks east, at (-908, -1000).
            Files.writeString(config, toml.replace("expansionOnlyOnComplete = true", "expansionOnlyOnComplete = false"));
            StandInLoader.reloadConfig();
            assertTrue(BeltelinRoomgenAPI.tryExpandGraphFromNode(host.overworld, -954, 48, -1000));
        } finally {
            pick = null;
            Files.writeString(config, toml);
            StandInLoader.reloadConfig();
        }
        // Checked after the config is restored: the neighbour queued while the flag was off stays
        // pending.
        assertTrue(BeltelinRoomgenAPI.isNodePending(host.overworld, -908, 48, -1000), "a neighbour node is queued");
    }

    @Test
    void apiRefusesForClientLevelAndWhileNotReady() throws Exception {
        ClientLevel client = new ClientLevel(Level.f_46428_);
        // A node is queued on the server level first, so the false answer from isNodePending on
        // the client level comes from the level type and not from an empty queue.
        assertTrue(BeltelinRoomgenAPI.tryEnqueueSpawnNode(host.overworld, OW, -1000, 48, -908, "api_room", 1,
                new CompoundTag()));
        assertFalse(BeltelinRoomgenAPI.isNodePending(client, -1000, 48, -908));
        // Each refusal check uses its own z (-1184, then -1230), so its air check reads a column
        // no earlier call touched.
        assertRefused(client, -1000, -1184);

        Path config = host.gameDir.resolve("config/beltelin_roomgen-server.toml");
        String toml = Files.readString(config);
        // Changes only the first "enabled = true" that follows the [placement] header before the
        // next '['. (?s) lets the lazy gap span lines, [^\[] keeps it inside the section, and $1
        // writes the header and gap back.
        Files.writeString(config, toml.replaceFirst("(?s)(\\[placement\\][^\\[]*?)enabled = true", "$1enabled = false"));
        StandInLoader.reloadConfig();
        try {
            assertFalse(BeltelinRoomgenAPI.isReady());
            assertRefused(host.overworld, -1000, -1230);
        } finally {
            Files.writeString(config, toml);
            StandInLoader.reloadConfig();
        }
    }

    /**
     * Every call is made with a valid pick, so a false answer comes from the refusal rather than
     * from a missing room. The layered node sits 46 blocks east of (x, z), the slice 46 west, and
     * the expansion uses the fixed node (-1000, -1000).
     */
    private static void assertRefused(Level level, int x, int z) {
        pick = "api_room";
        try {
            assertFalse(BeltelinRoomgenAPI.tryEnqueueSpawnNode(level, OW, x, 48, z, "api_room", 1, new CompoundTag()));
            assertFalse(BeltelinRoomgenAPI.tryEnqueueLayeredNode(level, OW, x + 46, 48, z, "api_room", 1, false,
                    new CompoundTag()));
            assertFalse(BeltelinRoomgenAPI.placeTemplateSlice(level, x - 46, 48, z, "api_room", 1));
            assertFalse(BeltelinRoomgenAPI.tryExpandGraphFromNode(level, -1000, 48, -1000));
        } finally {
            pick = null;
        }
        // Read after pick is cleared: y 0 of the slice column is still air, so the refused paste
        // placed nothing there.
        assertEquals("minecraft:air", blockAt(x - 46, 0, z));
    }

    @Test
    void bridgeCallsPackFunctionsAndResolvesPickersFromScope() {
        // One call with the server as its only argument, made during host.start().
        assertEquals(List.of(List.of(host.server)), enable.calls, "enableFeatureNodes at server start");
        // base_room's templates carry a feature node, so placing it must drive both the finalize
        // and the feature callbacks.
        assertTrue(BeltelinRoomgenAPI.tryEnqueueSpawnNode(host.overworld, OW, -1000, 48, -1046, "base_room", 1,
                new CompoundTag()));
        host.tick(40);
        // The supplier message builds the recorded-call dump only when the assertion fails.
        assertTrue(finalize.calls.contains(List.of(host.server, host.overworld, -1000, -1046, 0)), finalize.calls::toString);
        // The feature node is at (-1013, 1, -1059), 13 blocks west and 13 north of the room's node
        // (-1000, -1046).
        assertTrue(feature.calls.contains(List.of(host.server, host.overworld, -1013, 1, -1059)), feature.calls::toString);

        pick = "sector_room";
        try {
            // With no pickRoom callback registered, the overworld picker is found in
            // tick_room_node's scope. It receives only the first argument, 3.
            assertEquals("sector_room", RoomgenBridge.invokePickRoom(OW, 3, 46, 92));
            assertEquals(List.of(3), last(randomRoom));
            // backrooms:room_forge reaches the outer forge picker instead, which receives the
            // other two arguments, 46 and 92.
            assertEquals("forge_room", RoomgenBridge.invokePickRoom("backrooms:room_forge", 8, 46, 92));
            assertEquals(List.of(46, 92), last(forgeRoom));
            pick = null;
            assertEquals("", RoomgenBridge.invokePickRoom(OW, 3, 46, 92), "undefined means no room");

            // From here on the registered callback gets all four arguments, including the
            // dimension. The scope picker is skipped, which is proven by randomRoom's call count
            // staying at direct.
            RoomgenBridge.setPickRoomCallback(packPick);
            pick = "cb_room";
            int direct = randomRoom.calls.size();
            assertEquals("cb_room", RoomgenBridge.invokePickRoom(OW, 3, 46, 92));
            assertEquals(List.of(OW, 3, 46, 92), last(packPick));
            assertEquals(direct, randomRoom.calls.size(), "a registered pickRoom callback comes first");
        } finally {
            pick = null;
        }
    }

    /**
     * Arguments of the newest call. Throws IndexOutOfBoundsException if fn was never called.
     */
    private static List<Object> last(Fn fn) {
        return fn.calls.get(fn.calls.size() - 1);
    }

    /**
     * Registry id of the block at (x, y, z) in the overworld as text, e.g. "kubejs:carpet" or
     * "minecraft:air".
     */
    private static String blockAt(int x, int y, int z) {
        return ForgeRegistries.BLOCKS.getKey(host.overworld.m_8055_(new BlockPos(x, y, z)).m_60734_()).toString();
    }
}
