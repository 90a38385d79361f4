/*
 * Tests room classification and RoomPicker against a pack built in startPack. The pack has eight
 * rooms whose four slice templates are shaped to fall into chosen classes, per-sector room lists,
 * a class override file, and a pick callback that answers "hall" and records its arguments in
 * PICKS. startPack starts the server once and waits for the classifier thread, so every test finds
 * classes already computed and shares one world. The rarity test records placements straight into
 * PlacedRoomRegistry and counts pickRoom results over many calls.
 */
package com.beltelin.roomgen.placement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltelin.roomgen.TestHost;
import com.beltelin.roomgen.api.BeltelinRoomgenAPI;
import com.beltelin.roomgen.integration.RoomgenBridge;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.latvian.mods.rhino.BaseFunction;
import dev.latvian.mods.rhino.Context;
import dev.latvian.mods.rhino.Scriptable;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Room classification at server start and the room picker over the classes, sector lists and the pack's picker. */
class RoomPickerTest {
    private static final List<List<Object>> PICKS = new CopyOnWriteArrayList<>();

    @TempDir
    static Path dir;
    static TestHost host;
    static ServerLevel level;

    @BeforeAll
    static void startPack() throws Exception {
        host = TestHost.create(dir, "[placement]\nbootstrapEntryOnLoad = false\nteleportToEntryOnJoin = false\n"
                + "expandRadius = 32.0\n[rarity]\nonceOnlyCycleMinPool = 4\n[performance]\nexpansionOnlyOnComplete = false\n");
        List<String> deco = new ArrayList<>();
        List<String> props = new ArrayList<>();
        // deco repeats 12 ids four times; props holds 48 distinct ids, later split into two sets
        // of 24.
        for (int i = 0; i < 48; i++) {
            deco.add("minecraft:deco_" + i % 12); // 12 types
            props.add("minecraft:prop_" + i);
        }
        room("plain", dense(List.of("kubejs:wallpaper1"))); // base palette, filled: beltelin
        room("themed", dense(deco)); // 12 decorative types: standard
        room("hall", 23, 0, 23, "kubejs:carpet"); // open mid slices: large
        room("odd", 23, 0, 23, "kubejs:carpet"); // large, overridden to loot
        room("setpiece", row(props.subList(0, 24))); // 24 decorative types: unique
        room("relic", row(props.subList(24, 48)));
        room("den", 23, 0, 23, "kubejs:carpet", 5, 1, 5, "minecraft:sculk_vein"); // sculked
        room("vault", 23, 0, 23, "kubejs:carpet", 5, 1, 5, "minecraft:chest"); // filled chest: loot
        // Rewrites vault's slice1 structure so it carries LootTable
        // "minecraft:chests/simple_dungeon".
        Path chest = host.datapack.resolve("data/backrooms/structures/slice1/vault.nbt");
        CompoundTag tag;
        try (InputStream in = Files.newInputStream(chest)) {
            tag = NbtIo.m_128939_(in);
        }
        CompoundTag loot = new CompoundTag();
        loot.m_128359_("LootTable", "minecraft:chests/simple_dungeon");
        tag.m_128437_("blocks", 10).m_128728_(1).m_128365_("nbt", loot);
        try (OutputStream out = Files.newOutputStream(chest)) {
            NbtIo.writeCompressed(tag, out);
        }
        Path sectors = Files.createDirectories(dir.resolve("kubejs/config/sectors"));
        // Forces odd to LOOT; its template is the same as hall's, so detection alone gives large.
        Files.writeString(sectors.resolve("room_class_overrides.json"), "{\"odd\": \"LOOT\"}");
        // Each entry is a sector and its rooms, so {"2", "plain", "themed"} becomes sector2.json
        // with {"rooms": ["plain", "themed"]}; sector 1 lists only ghost, which has no templates.
        for (String[] list : new String[][] {{"0", "plain"}, {"1", "ghost"}, {"2", "plain", "themed"},
                {"3", "setpiece", "plain"}, {"4", "hall", "plain"}}) {
            Files.writeString(sectors.resolve("sector" + list[0] + ".json"),
                    "{\"rooms\": [\"" + String.join("\", \"", List.of(list).subList(1, list.length)) + "\"]}");
        }
        host.start();
        level = host.overworld;
        // Only live threads are listed, so if the classifier has already finished the loop does
        // nothing.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("roomgen-classifier")) {
                t.join(10_000); // autoClassifyOnStart runs off the server thread
            }
        }
        // Installed after start, so PICKS only sees picks the tests cause.
        RoomgenBridge.setPickRoomCallback(new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                PICKS.add(List.of(args));
                return "hall";
            }
        });
    }

    @Test
    void serverStartClassifiesSliceNbtsIntoSixClassesWritesTheCacheAndAppliesOverrides() throws Exception {
        // The cache stores detected classes under "classes".
        JsonObject written = JsonParser.parseString(Files.readString(dir.resolve("kubejs/config/sectors/room_classes.json")))
                .getAsJsonObject().getAsJsonObject("classes");
        // For odd, RoomClassifier reports the override loot while the cache keeps the detected
        // large.
        Map.of("plain", "beltelin", "themed", "standard", "hall", "large", "setpiece", "unique", "vault", "loot",
                "den", "sculked", "odd", "loot").forEach((room, cls) -> {
                    assertEquals(cls, RoomClassifier.category(room), room);
                    assertEquals("odd".equals(room) ? "large" : cls, written.get(room).getAsString(), room);
                });
        // the cache keeps the detected class, so a removed override reverts on the next load
        Path overrides = dir.resolve("kubejs/config/sectors/room_class_overrides.json");
        String kept = Files.readString(overrides);
        Files.delete(overrides);
        try {
            RoomClassifier.loadAndUpdate(host.server, false);
            assertEquals("large", RoomClassifier.category("odd"));
        } finally {
            // Restored and reloaded in finally so that the other tests see odd as loot again.
            Files.writeString(overrides, kept);
            RoomClassifier.loadAndUpdate(host.server, false);
        }
    }

    @Test
    void expansionPicksFromTheSectorListsAndFallsBackToThePackPicker() {
        BlockPos p = new BlockPos(-1000 + 138, 48, -1000); // west neighbour in sector 0, the others in sector 1
        ServerPlayer player = host.join("Picker", p);
        try {
            // A node block at p gives tryExpandGraphFromNode a node to expand from.
            level.m_7731_(p, ForgeRegistries.BLOCKS.getValue(new ResourceLocation("kubejs:room_node_block")).m_49966_(), 3);
            assertTrue(BeltelinRoomgenAPI.tryExpandGraphFromNode(level, p.m_123341_(), 48, p.m_123343_()));

            // The west neighbour lies in sector 0, whose list holds only plain.
            assertEquals("plain", room(p.m_5484_(Direction.WEST, 46)));
            for (Direction d : List.of(Direction.EAST, Direction.NORTH, Direction.SOUTH)) {
                BlockPos next = p.m_5484_(d, 46);
                assertEquals("hall", room(next)); // sector1.json only lists a room without templates
                // The picker is called with the dimension id, sector 1 and the neighbour's x and
                // z.
                assertTrue(PICKS.contains(List.of("minecraft:overworld", 1, next.m_123341_(), next.m_123343_())));
            }
            host.tick(20); // let the enqueued rooms land while the player is near
        } finally {
            host.server.removePlayer(player);
        }
    }

    @Test
    void rarityWeightsOnceOnlyCycleAndClassSpacingGovernPicks() {
        // Sector 2 lists plain (beltelin, 110) and themed (standard, 30): 110 / 140 ≈ 0.786, so
        // about 786 of 1000, accepted between 740 and 830.
        int plain = picks("plain", 2, far(0), 1000); // beltelin 110 : standard 30
        assertTrue(plain > 740 && plain < 830, "plain picked " + plain + " of 1000");

        // Sector 3 offers setpiece and plain; before any placement the unique setpiece can be
        // picked.
        assertTrue(picks("setpiece", 3, far(1), 300) > 0);
        placed("setpiece", far(10));
        // After setpiece is placed it stays blocked through one later placement (vault) and is
        // allowed again after a second (relic).
        assertEquals(0, picks("setpiece", 3, far(1), 300)); // blocked for pool 4 / 2 = 2 later setpieces
        placed("vault", far(20));
        assertEquals(0, picks("setpiece", 3, far(1), 300));
        placed("relic", far(30));
        assertTrue(picks("setpiece", 3, far(1), 300) > 0);

        // Class spacing: with a hall at far(40), picks three grid steps east never give hall,
        // while picks five steps east do.
        placed("hall", far(40));
        assertEquals(0, picks("hall", 4, far(40).m_5484_(Direction.EAST, 3 * 46), 300)); // large: 4 nodes apart
        assertTrue(picks("hall", 4, far(40).m_5484_(Direction.EAST, 5 * 46), 300) > 0);
    }

    private static int picks(String room, int sector, BlockPos at, int times) {
        // Counts how many of times calls to pickRoom at y 48 return room; the sector is passed in
        // and is not derived from at.
        int n = 0;
        for (int i = 0; i < times; i++) {
            if (room.equals(RoomPicker.pickRoom(level, sector, at.m_123341_(), 48, at.m_123343_()))) {
                n++;
            }
        }
        return n;
    }

    /** What the placer records when a room lands. */
    private static void placed(String room, BlockPos at) {
        // Writes straight to the registry without placing blocks, so picks can be steered without
        // ticking.
        PlacedRoomRegistry.INSTANCE.record(at, room, Level.f_46428_);
    }

    private static BlockPos far(int i) {
        // Positions 1000 blocks apart from x 20000 keep the recorded rooms clear of each other and
        // of the grid near -1000.
        return new BlockPos(20_000 + 1000 * i, 48, 20_000);
    }

    private static String room(BlockPos node) {
        // Room name that expansion wrote into the node's data.
        return level.m_7702_(node).m_187482_().m_128469_("data").m_128461_("room");
    }

    private static void room(String name, Object... blocks) throws Exception {
        // The same blocks go into all four slices of name, each 47 wide.
        for (int s = 1; s <= 4; s++) {
            host.template("slice" + s + "/" + name, 47, blocks);
        }
    }

    /** A 45 x 10 floor patch (22% of the interior) cycling through {@code ids}. */
    private static Object[] dense(List<String> ids) {
        List<Object> blocks = new ArrayList<>();
        for (int x = 1; x <= 45; x++) {
            for (int z = 1; z <= 10; z++) {
                // (x + z) % size walks the ids diagonally across the 450 blocks; with a single id
                // every block is that id.
                blocks.addAll(List.of(x, 0, z, ids.get((x + z) % ids.size())));
            }
        }
        return blocks.toArray();
    }

    private static Object[] row(List<String> ids) {
        List<Object> blocks = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            // One block per id along x from 1 at z 1, y 0, so each id appears exactly once.
            blocks.addAll(List.of(i + 1, 0, 1, ids.get(i)));
        }
        return blocks.toArray();
    }
}
