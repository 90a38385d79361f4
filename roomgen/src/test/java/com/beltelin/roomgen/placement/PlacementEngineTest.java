/*
 * Drives the room placement engine end to end through one TestHost server that is started once for
 * the whole class. Every test therefore shares one overworld and keeps clear of the others by
 * using its own grid nodes from node(i, j). startPack writes the config and the slice templates
 * before host.start(), then installs a Forge listener and three pack callbacks that append their
 * arguments to EVENTS, FINALIZED, PICKS and FEATURES. Tests enqueue rooms through
 * BeltelinRoomgenAPI, advance the server with host.tick, and then read blocks, node data,
 * PlacedRoomRegistry and those lists. The lists are never cleared, so assertions search them by
 * content and never by index.
 */
package com.beltelin.roomgen.placement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltelin.roomgen.TestHost;
import com.beltelin.roomgen.api.BeltelinRoomgenAPI;
import com.beltelin.roomgen.api.event.RoomFinalizeEvent;
import com.beltelin.roomgen.integration.RoomgenBridge;

import dev.latvian.mods.rhino.BaseFunction;
import dev.latvian.mods.rhino.Context;
import dev.latvian.mods.rhino.Scriptable;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.fml.loading.StandInLoader;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Placement queue, graph expansion, feature nodes and cutout, vast rooms and void fall, as the pack drives them. */
class PlacementEngineTest {
    private static final String OVERWORLD = "minecraft:overworld";
    /**
     * The four horizontal directions in which a finished node gets connectors and grown
     * neighbours.
     */
    private static final List<Direction> RING = List.of(Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    /**
     * Filled by the listener and callbacks from startPack and never cleared, so they hold entries
     * from every test that has run so far.
     */
    private static final List<RoomFinalizeEvent> EVENTS = new CopyOnWriteArrayList<>();
    private static final List<List<Object>> FINALIZED = new CopyOnWriteArrayList<>();
    private static final List<List<Object>> PICKS = new CopyOnWriteArrayList<>();
    private static final List<List<Object>> FEATURES = new CopyOnWriteArrayList<>();

    @TempDir
    static Path dir;
    static TestHost host;
    static ServerLevel level;

    @BeforeAll
    static void startPack() throws Exception {
        // No entry bootstrap, no join teleport, no classifier thread; expansion only right around a player.
        host = TestHost.create(dir, "[placement]\nbootstrapEntryOnLoad = false\nteleportToEntryOnJoin = false\n"
                + "expandRadius = 32.0\n[rarity]\nautoClassifyOnStart = false\n");
        host.room("base_room");
        host.room("hall");
        // Each block is given as x, y, z and an id inside the 47-wide template, whose centre
        // column is 23; the tests find carpet (23,0,23) at node offset (0,0), liminalstone
        // (30,2,30) at (7,2,7) and the command block (10,1,10) at (-13,1,-13).
        host.template("slice1/panel_room", 47, 23, 0, 23, "kubejs:carpet", 30, 2, 30, "kubejs:liminalstone",
                10, 1, 10, "minecraft:command_block");
        // Rewrites the saved slice1 structure so it carries Command "function
        // backrooms:common_loot", which the feature-node test expects back as loot_type "common".
        Path slice1 = host.datapack.resolve("data/backrooms/structures/slice1/panel_room.nbt");
        CompoundTag tag;
        try (InputStream in = Files.newInputStream(slice1)) {
            tag = NbtIo.m_128939_(in);
        }
        CompoundTag command = new CompoundTag();
        command.m_128359_("Command", "function backrooms:common_loot");
        tag.m_128437_("blocks", 10).m_128728_(2).m_128365_("nbt", command);
        // Written before host.start(), so the server only ever finds the edited file.
        try (OutputStream out = Files.newOutputStream(slice1)) {
            NbtIo.writeCompressed(tag, out);
        }
        // Slices 2 to 4 of panel_room hold only the centre carpet.
        for (int s = 2; s <= 4; s++) {
            host.template("slice" + s + "/panel_room", 47, 23, 0, 23, "kubejs:carpet");
        }
        // A ceiling slice with a lamp at its corner (0,0,0); the room-forge test finds it at node
        // offset -23 on x and z.
        host.template("slice5/high_metal_ceiling_grid", 47, 0, 0, 0, "kubejs:ceilling_lamp");
        host.start();
        level = host.overworld;
        // Registered only after start, so nothing placed during start-up reaches these lists.
        MinecraftForge.EVENT_BUS.addListener((RoomFinalizeEvent e) -> EVENTS.add(e));
        RoomgenBridge.setFinalizeCallback(pack(FINALIZED, null));
        // The pack picker always answers "hall", so every room the pack picks is a hall.
        RoomgenBridge.setPickRoomCallback(pack(PICKS, "hall"));
        RoomgenBridge.setTickFeatureNodeCallback(pack(FEATURES, null));
    }

    @Test
    void spawnEnqueuePlacesFourSlicesRecordsTheRoomWritesTheNodeAndFinalizes() {
        BlockPos n = node(6, 0);
        CompoundTag data = new CompoundTag();
        data.m_128359_("room", "base_room");
        // room and spawn_slice are enqueue inputs that the saved node data must no longer hold;
        // the extra key keep must survive.
        data.m_128405_("spawn_slice", 1);
        data.m_128359_("keep", "yes");
        forceload(n);
        assertTrue(spawn("base_room", n, data));
        host.tick(20);

        // Slice s (counted from 0) sits at absolute y 12 * s, so the four 12-high slices fill y 0
        // to 47 under the node at y 48.
        for (int s = 0; s < 4; s++) {
            assertEquals("kubejs:carpet", id(at(n, 0, 12 * s, 0)), "slice " + (s + 1));
        }
        assertEquals("base_room", roomAt(n));
        assertEquals("kubejs:room_node_block", id(n));
        CompoundTag saved = data(n);
        assertEquals("yes", saved.m_128461_("keep"));
        assertFalse(saved.m_128441_("room") || saved.m_128441_("spawn_slice"), saved.toString());
        // Each connector sits 22 blocks out, one block inside the 47-wide room's face at 23, and
        // its state property equals the direction it lies in.
        for (Direction d : RING) {
            assertEquals("kubejs:room_node_connector", id(n.m_5484_(d, 22)));
            assertEquals(d, level.m_8055_(n.m_5484_(d, 22)).m_61143_(BlockStateProperties.f_61374_));
        }
        // EVENTS holds events from every test, so this node's event is found by its anchor;
        // orElseThrow fails the test when none fired.
        RoomFinalizeEvent event = EVENTS.stream().filter(e -> e.getAnchor().equals(n)).findFirst().orElseThrow();
        assertEquals("base_room", event.getRoomName());
        assertTrue(event.isSpawnMode());
        // The finalize callback receives server, level, node x, node z and 0.
        assertTrue(FINALIZED.contains(List.of(host.server, level, n.m_123341_(), n.m_123343_(), 0)), FINALIZED.toString());
    }

    @Test
    void missingTemplateIsLoggedAndFlagsTheNodeForKubeJsFallback() {
        BlockPos m = node(7, 3);
        forceload(m);
        // A layered node block is set first, because the test reads the roomgen_fallback flag from
        // this position's data.
        level.m_7731_(m, block("layered_room_node_block"), 3);
        CompoundTag data = new CompoundTag();
        data.m_128359_("room", "ghost");
        // ghost has no templates, yet the enqueue still returns true; the failure only appears
        // after ticking, in PlacementFailureLog.
        assertTrue(BeltelinRoomgenAPI.tryEnqueueLayeredNode(level, OVERWORLD, m.m_123341_(), 48, m.m_123343_(),
                "ghost", 1, false, data));
        host.tick(20);

        assertTrue(PlacementFailureLog.INSTANCE.findForNode(m).reason().contains("missing template"));
        assertTrue(data(m).m_128471_("roomgen_fallback"));
        // The failed room leaves no registry record.
        assertFalse(PlacedRoomRegistry.INSTANCE.hasAt(m, Level.f_46428_));
    }

    @Test
    void completedRoomNearAPlayerGrowsPickedLayeredNodesAndGoesToSleep() {
        BlockPos p = node(0, 0); // sector 0: no built-in room has templates here, so the pack's picker decides
        // With a player standing on the node, expansion can run once the room completes;
        // expandRadius is 32 in this config.
        ServerPlayer walker = host.join("Walker", p);
        try {
            assertTrue(spawn("base_room", p, new CompoundTag()));
            host.tick(40);

            // Once it has completed and grown its neighbours, the node turns into a dead node
            // flagged exhausted.
            assertEquals("kubejs:dead_room_node_block", id(p));
            assertTrue(data(p).m_128471_("exhausted"));
            // Each neighbour one grid step (46 blocks) away is picked by the pack with (dimension,
            // sector 0, x, z), gets "hall" in its data, and is then placed.
            for (Direction d : RING) {
                BlockPos next = p.m_5484_(d, 46);
                assertTrue(PICKS.contains(List.of(OVERWORLD, 0, next.m_123341_(), next.m_123343_())), PICKS.toString());
                assertEquals("hall", data(next).m_128461_("room"));
                assertEquals("hall", roomAt(next)); // enqueued and placed
            }
        } finally {
            // Removed in finally so that no later test grows rooms around this player.
            host.server.removePlayer(walker);
        }
    }

    @Test
    void nodeDeferredAtTheQueueCapIsQueuedOnceWhenEnqueuedAgainNearAPlayer() throws Exception {
        BlockPos a = node(5, 10);
        BlockPos b = node(5, 8);
        forceload(a);
        forceload(b);
        Path config = host.gameDir.resolve("config/beltelin_roomgen-server.toml");
        String toml = Files.readString(config);
        // The cap is set to exactly one above the current depth, so the spawn at a takes the last
        // slot and the layered enqueue at b is refused.
        int depth = BeltelinRoomgenAPI.getQueueDepth();
        // Relies on the config text holding "maxPendingRooms = 12" literally; otherwise replace
        // changes nothing and the cap stays where it was.
        Files.writeString(config, toml.replace("maxPendingRooms = 12", "maxPendingRooms = " + (depth + 1)));
        StandInLoader.reloadConfig();
        try {
            assertTrue(spawn("hall", a, new CompoundTag()));
            assertFalse(layered(b), "queue full: deferred");
        } finally {
            // Restored in finally so that the other tests run with the normal cap.
            Files.writeString(config, toml);
            StandInLoader.reloadConfig();
        }
        // 100 blocks east of b lies inside the pending work radius but far past expandRadius 32,
        // so b can be queued again without this player causing expansion.
        ServerPlayer near = host.join("Near", b.m_7918_(100, 0, 0)); // in the pending work radius, not the expand radius
        try {
            assertTrue(layered(b));
            // depth + 2 counts a and b once each, so the deferred b did not end up in the queue
            // twice.
            assertEquals(depth + 2, BeltelinRoomgenAPI.getQueueDepth());
            host.tick(20);
            assertEquals("hall", roomAt(b));
        } finally {
            host.server.removePlayer(near);
        }
    }

    @Test
    void chunkTicketsHoldTheRoomsChunksUntilTheConfiguredTimeout() {
        // node(-20, 20) is not forceloaded by any test, so only the ticket can keep its chunks
        // ready.
        BlockPos far = node(-20, 20);
        // One room: a 47-wide footprint and four 12-high slices.
        Vec3i size = new Vec3i(47, 48, 47);
        ChunkLoadHelper.acquireActive(level, far, size);
        try {
            host.tick(40); // chunkTicketTimeoutTicks is 1200
            assertTrue(ChunkLoadHelper.areChunksReady(level, far, size));
        } finally {
            // Released in finally so the ticket does not outlive the test.
            ChunkLoadHelper.release(level, far, size);
        }
    }

    @Test
    void roomForgeCeilingSliceSitsRightOnTopOfTheFourSlices() {
        ServerLevel forge = host.server.createLevel(
                ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("backrooms", "room_forge")));
        // The forceload below covers ±64 around this node, from -1064 to -936.
        BlockPos f = new BlockPos(-1000, 72, -1000);
        host.server.m_129892_().m_230957_(host.server.m_129893_(),
                "execute in backrooms:room_forge run forceload add -1064 -1064 -936 -936");
        // Spawn node at y 72 in the forge level; the slice5 lamp at its template corner is
        // expected at (-1023, 48, -1023), right above slices filling y 0 to 47.
        assertTrue(BeltelinRoomgenAPI.tryEnqueueSpawnNode(forge, "backrooms:room_forge", f.m_123341_(), 72,
                f.m_123343_(), "hall", 1, new CompoundTag()));
        host.tick(20);

        assertEquals("kubejs:ceilling_lamp", ForgeRegistries.BLOCKS.getKey(
                forge.m_8055_(new BlockPos(-1023, 48, -1023)).m_60734_()).toString());
    }

    @Test
    void massiveRoomClaimsItsInnerNodeSlotsAndCompletesLayeredNodesThere() throws Exception {
        // The 93-wide templates (46 * 2 + 1), centred at column 23 on the node, span offsets -23
        // to +69 and so cover the slots one step +x, +z and both.
        for (int s = 1; s <= 4; s++) {
            host.template("slice" + s + "/massive_room", 93, 23, 0, 23, "kubejs:carpet");
        }
        BlockPos m = node(0, -6);
        ServerPlayer walker = host.join("Giant", m);
        try {
            assertTrue(spawn("massive_room", m, new CompoundTag()));
            host.tick(40);

            assertEquals("massive_room", roomAt(m));
            // Offset -46 lies outside the footprint, so a room grew there through expansion.
            assertNotNull(roomAt(m.m_7918_(-46, 0, 0))); // outside the footprint: grown
            // Slots inside the footprint get no node block and no registry record.
            for (BlockPos inner : List.of(m.m_7918_(46, 0, 0), m.m_7918_(0, 0, 46), m.m_7918_(46, 0, 46))) {
                assertEquals("minecraft:air", id(inner));
                assertNull(roomAt(inner));
            }
            // A layered enqueue at a claimed slot still returns true, and the slot then holds a
            // node block whose data has slice 6.
            BlockPos slot = m.m_7918_(46, 0, 0);
            assertTrue(BeltelinRoomgenAPI.tryEnqueueLayeredNode(level, OVERWORLD, slot.m_123341_(), 48,
                    slot.m_123343_(), "hall", 1, false, new CompoundTag()));
            assertEquals("kubejs:room_node_block", id(slot));
            assertEquals(6, data(slot).m_128451_("slice"));
        } finally {
            host.server.removePlayer(walker);
        }
    }

    @Test
    void commandBlockBecomesAPackResolvedFeatureNodeAndCutoutClearsLiminalstone() {
        BlockPos c = node(22, 0); // 1012 blocks out: sector 4, panel cutout
        BlockPos d = node(10, 0); // sector 2: no cutout
        BlockPos wall = at(c, 23, 20, 0); // +X wall face, liminalstone left there by a neighbouring room
        BlockPos kept = at(d, 23, 20, 0);
        forceload(c);
        forceload(d);
        // Liminalstone on each room's +X face at y 20, as a neighbouring room would leave it; only
        // the cutout of the sector 4 room should clear it.
        level.m_7731_(wall, block("liminalstone"), 3);
        level.m_7731_(kept, block("liminalstone"), 3);
        for (BlockPos n : List.of(c, d)) {
            assertTrue(spawn("panel_room", n, new CompoundTag()));
        }
        host.tick(20);

        BlockPos feature = at(c, -14, 1, -14); // one block -x -z of the template's command block
        assertEquals("kubejs:feature_node", id(feature));
        assertEquals("minecraft:air", id(at(c, -13, 1, -13)));
        assertEquals("loot", data(feature).m_128461_("feature_type"));
        assertEquals("common", data(feature).m_128461_("loot_type"));
        // The feature callback receives server, level, x, 1 and z of the feature node.
        assertTrue(FEATURES.contains(List.of(host.server, level, feature.m_123341_(), 1, feature.m_123343_())));
        // (7,2,7) is the template's liminalstone at (30,2,30): cleared in sector 4 and kept in the
        // sector 2 room below.
        assertEquals("minecraft:air", id(at(c, 7, 2, 7)));
        assertEquals("minecraft:air", id(wall));
        assertEquals("kubejs:liminalstone", id(at(d, 7, 2, 7)));
        assertEquals("kubejs:liminalstone", id(kept));
    }

    @Test
    void vastRoomIsPlacedFromSlicesGeneratedFromItsBaseRoom() {
        BlockPos v = node(16, 0);
        forceload(v);
        assertTrue(BeltelinRoomgenAPI.tryEnqueueLayeredNode(level, OVERWORLD, v.m_123341_(), 48, v.m_123343_(),
                "vast_up_7_base_room", 1, false, new CompoundTag()));
        host.tick(20);

        assertEquals("vast_up_7_base_room", roomAt(v));
        // The first three slices come from base_room and are checked for carpet at the centre at y
        // 0, 12 and 24.
        for (int y : new int[] {0, 12, 24}) {
            assertEquals("kubejs:carpet", id(at(v, 0, y, 0)), "base slice at y " + y);
        }
        assertEquals("minecraft:air", id(at(v, 0, 36, 0))); // slice 4 is the generated open ceiling
        // The generated fourth slice is open at the centre but keeps wallpaper at the corner
        // column, with bedrock at its top, y 47.
        assertEquals("kubejs:wallpaper1", id(at(v, -23, 36, -23)));
        assertEquals("minecraft:bedrock", id(at(v, -23, 47, -23)));
    }

    @Test
    void playerBelowAVoidZoneIsPutBackOnTopAndLandsWithoutDamage() {
        // The zone spans x and z 5000 to 5046 with 10.0 and 100.0; after one tick the faller at
        // (5020, 5, 5020) is expected at y 100 and x 5020.5, while the player at x 5100 stays at y
        // 5.
        VoidFallManager.registerZone(level, 5000, 5046, 5000, 5046, 10.0, 100.0);
        ServerPlayer faller = host.join("Faller", new BlockPos(5020, 5, 5020));
        ServerPlayer outside = host.join("Outside", new BlockPos(5100, 5, 5020));
        try {
            host.tick(1);
            assertEquals(100.0, faller.m_20186_());
            assertEquals(5020.5, faller.m_20185_());
            assertEquals(5.0, outside.m_20186_());
            // The caught player's 30-block fall drops to 0; the player outside keeps all 30.
            assertEquals(0f, land(faller));
            assertEquals(30f, land(outside));
        } finally {
            host.server.removePlayer(faller);
            host.server.removePlayer(outside);
        }
    }

    /** The host's fall when the player lands: LivingFallEvent on the Forge bus, returning the distance left. */
    private static float land(ServerPlayer player) {
        // A 30-block fall with damage multiplier 1, posted the same way the host posts a landing.
        LivingFallEvent event = new LivingFallEvent(player, 30f, 1f);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getDistance();
    }

    /** The pack's spawn enqueue at a node. */
    private static boolean spawn(String room, BlockPos n, CompoundTag data) {
        // y 48 is the node height that node() uses.
        return BeltelinRoomgenAPI.tryEnqueueSpawnNode(level, OVERWORLD, n.m_123341_(), 48, n.m_123343_(), room, 1, data);
    }

    /** The pack's layered enqueue of a {@code hall} at a node. */
    private static boolean layered(BlockPos n) {
        return BeltelinRoomgenAPI.tryEnqueueLayeredNode(level, OVERWORLD, n.m_123341_(), 48, n.m_123343_(), "hall", 1,
                false, new CompoundTag());
    }

    /** A pack script function: records its arguments and returns {@code result}. */
    private static BaseFunction pack(List<List<Object>> calls, Object result) {
        // Each call stores its argument array as an immutable list, so List.of throws if any
        // argument is null.
        return new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                calls.add(List.of(args));
                return result;
            }
        };
    }

    /** Grid node {@code i, j} steps of 46 blocks from the overworld centre (-1000, -1000). */
    private static BlockPos node(int i, int j) {
        // For example, node(22, 0) gives x 12, which is 1012 blocks east of the centre.
        return new BlockPos(-1000 + 46 * i, 48, -1000 + 46 * j);
    }

    private static BlockPos at(BlockPos node, int dx, int y, int dz) {
        // x and z are offsets from the node but y is an absolute height, so at(n, 0, 12, 0) is at
        // y 12 whatever the node's y is.
        return new BlockPos(node.m_123341_() + dx, y, node.m_123343_() + dz);
    }

    private static void forceload(BlockPos n) {
        int x = n.m_123341_();
        int z = n.m_123343_();
        // ±64 covers the node's own room (±23) and the neighbouring grid nodes 46 blocks away.
        host.server.m_129892_().m_230957_(host.server.m_129893_(),
                "forceload add " + (x - 64) + " " + (z - 64) + " " + (x + 64) + " " + (z + 64));
    }

    private static BlockState block(String kubejsId) {
        return ForgeRegistries.BLOCKS.getValue(new ResourceLocation("kubejs", kubejsId)).m_49966_();
    }

    private static String id(BlockPos pos) {
        // Registry id of the block at pos, such as "minecraft:air".
        return ForgeRegistries.BLOCKS.getKey(level.m_8055_(pos).m_60734_()).toString();
    }

    private static CompoundTag data(BlockPos pos) {
        // The node's "data" compound, holding the enqueue data and flags such as exhausted,
        // roomgen_fallback and slice.
        return level.m_7702_(pos).m_187482_().m_128469_("data");
    }

    private static String roomAt(BlockPos pos) {
        // Name of the registry's nearest room to pos with 0 as the last argument, or null; the
        // tests use it to tell placed nodes from unplaced ones.
        return PlacedRoomRegistry.INSTANCE.nearest(pos, Level.f_46428_, 0)
                .map(PlacedRoomRegistry.Entry::roomName).orElse(null);
    }
}
