/*
 * Covers the poolrooms dimension on one server that startServer creates, with the tests run in
 * @Order sequence on the shared world. First come the planned exit anchors saved to disk and
 * listed by findroom. Then a player's entry, which forceloads chunks, places the starting pool and
 * teleports, followed by compass tagging on pickup or on arrival, and last a built pool_exit that
 * replaces a planned one as the target. Most players join in the overworld, tick once, then are
 * moved into the pool level. Command replies are parsed as text, where each findroom line carries
 * "@§r x, y, z".
 */
package com.beltelin.roomgen.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltelin.roomgen.TestHost;
import com.beltelin.roomgen.api.BeltelinRoomgenAPI;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Poolrooms on one server: exit plan and findroom exits, entry prewarm with its forceload, exit compass. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PoolroomsTest {
    @TempDir
    static Path dir;
    static TestHost host;
    /**
     * The backrooms:poolrooms level, fetched once after the first server tick.
     */
    static ServerLevel pool;

    @BeforeAll
    static void startServer() throws Exception {
        host = TestHost.create(dir, null);
        host.room("starting_pool");
        host.room("pool_exit");
        host.start();
        host.tick(1);
        pool = host.server.m_129880_(TestHost.POOLROOMS);
    }

    @Test
    @Order(1)
    void serverStartPlansExitsIntoSavedDataAndFindroomListsThemNearestFirst() throws Exception {
        // Writes the level's saved data, so the planned anchors can be read back from the .dat
        // file with NbtIo.
        host.server.saveAll();
        List<BlockPos> saved = new ArrayList<>();
        try (InputStream in = Files.newInputStream(
                dir.resolve("world/dimensions/backrooms/poolrooms/data/beltelin_roomgen_poolrooms.dat"))) {
            // List type 10 is the NBT compound type, and each compound holds X, Y and Z of one
            // planned anchor.
            for (Tag t : NbtIo.m_128939_(in).m_128469_("data").m_128437_("planned", 10)) {
                CompoundTag c = (CompoundTag) t;
                saved.add(new BlockPos(c.m_128451_("X"), c.m_128451_("Y"), c.m_128451_("Z")));
            }
        }
        assertEquals(8, saved.size(), "exitPlanDefaultCount anchors");
        for (BlockPos a : saved) {
            // Manhattan distance from the origin; on an axis this is simply the distance along it.
            int d = Math.abs(a.m_123341_()) + Math.abs(a.m_123343_());
            // Each anchor lies on an axis at 17, 27, 37, 47 or 57 rooms of 46 blocks. For example
            // (0, -782) is 17 × 46 = 782 blocks from the origin, and (1242, 0) is 27 × 46.
            assertTrue((a.m_123341_() == 0 || a.m_123343_() == 0) && d % 46 == 0 && List.of(17, 27, 37, 47, 57).contains(d / 46),
                    "every exitSpacingRooms from exitForceRooms on a cardinal ray from the spawn origin: " + a);
        }
        ServerPlayer player = joinInPoolrooms("Planner", 300.5, 100.5);
        List<List<Integer>> listed = columns(host.run(player, 0, "roomgen findroom exits"));
        BlockPos at = player.m_20183_();
        // Sorts by Manhattan distance from the player's block, the order findroom exits must
        // match. List.sort is stable, so ties keep their saved order.
        saved.sort(Comparator.comparingInt(a -> Math.abs(a.m_123341_() - at.m_123341_()) + Math.abs(a.m_123343_() - at.m_123343_())));
        assertEquals(saved.stream().map(a -> List.of(a.m_123341_(), a.m_123343_())).toList(), listed);
        // The nearest planned anchor is reported at y 48, the node height.
        assertTrue(host.run(player, 0, "roomgen findroom pool_exit").contains(
                "@§r " + saved.get(0).m_123341_() + ", 48, " + saved.get(0).m_123343_()), "planned exit at the node height");
    }

    @Test
    @Order(2)
    void beginPoolroomsEntrySeedsForceloadsAroundAnchorsAndTeleportsWithinMaxTicks() {
        ServerPlayer player = host.join("Swimmer", TestHost.ENTRY);
        assertTrue(BeltelinRoomgenAPI.beginPoolroomsEntry(player));
        // After 19 ticks the player must still be in the overworld. The spawn node at (0, 48, 0)
        // and the connector 22 blocks east must already be placed.
        host.tick(19);
        assertSame(host.overworld, player.m_284548_(), "waits entryPrewarmMinTicks");
        assertEquals("kubejs:room_node_block_spawn", blockId(new BlockPos(0, 48, 0)));
        assertEquals("kubejs:room_node_connector", blockId(new BlockPos(22, 48, 0)));

        // Forced chunks come as packed longs, which chunk() rebuilds the same way for the lookups.
        Set<Long> forced = pool.m_7726_().forcedChunks();
        // Corner chunks of the square of radius 3 around spawn chunk (0, 0).
        assertTrue(forced.contains(chunk(-3, -3)) && forced.contains(chunk(3, 3)), "entrySpawnChunkRadius around the spawn");
        List<BlockPos> anchors = PoolroomsGenState.get(pool).allPlannedAnchors();
        assertFalse(anchors.isEmpty());
        for (BlockPos a : anchors) {
            // >> 4 floors to chunk coordinates for negatives too: x -782 gives chunk -49.
            int cx = a.m_123341_() >> 4;
            int cz = a.m_123343_() >> 4;
            // Corners at 2 chunks around each anchor's chunk.
            assertTrue(forced.contains(chunk(cx - 2, cz - 2)) && forced.contains(chunk(cx + 2, cz + 2)), "around " + a);
        }

        assertTrue(BeltelinRoomgenAPI.isNodePending(pool, 0, 48, 0), "starting pool queued at the spawn node");

        // 41 more ticks, 60 since entry, must be enough for the teleport.
        host.tick(41);
        assertSame(pool, player.m_284548_(), "teleported within entryPrewarmMaxTicks");
        host.tick(5);
        assertTrue(host.run(player, 0, "roomgen findroom starting_pool").contains("0, 48, 0"), "starting pool placed");
        // The player lands at block (0, 40, 0), below the node height of 48.
        assertEquals(new BlockPos(0, 40, 0), player.m_20183_());
    }

    @Test
    @Order(3)
    void compassPickedUpOrCarriedIntoPoolroomsPointsAtNearestExit() {
        ServerPlayer player = host.join("Finder", TestHost.ENTRY);
        host.tick(1);
        ItemStack carried = new ItemStack(Items.f_42522_, 1);
        // Goes into slot 0 while the player is in the overworld, so the later teleport alone must
        // update it.
        player.m_150109_().f_35974_.set(0, carried);
        // Outside the poolrooms a picked-up compass is left with no tag.
        assertNull(pickUp(player, new ItemStack(Items.f_42522_, 1)).tag(), "not outside the poolrooms");

        player.m_8999_(pool, 40.5, 40, -700.5, 0, 0);
        // The carried compass updates on arrival with no pickup. From (40, -700) the nearest
        // anchor is (0, -782), 40 + 82 = 122 blocks away.
        assertPointsAt(carried, 0, -782);
        assertNull(pickUp(player, new ItemStack(new Item(), 1)).tag(), "only compasses");
        player.m_8999_(pool, 1100.5, 40, 60.5, 0, 0);
        // From (1100, 60) the nearest is (1242, 0), 142 + 60 = 202 blocks away.
        assertPointsAt(pickUp(player, new ItemStack(Items.f_42522_, 1)), 1242, 0);
    }

    @Test
    @Order(4)
    void placedPoolExitIsListedAsBuiltAndBecomesTheCompassTarget() {
        ServerPlayer player = joinInPoolrooms("Builder", 92.5, 0.5);
        assertTrue(BeltelinRoomgenAPI.tryEnqueueSpawnNode(pool, "backrooms:poolrooms", 92, 48, 0, "pool_exit", 1, new CompoundTag()));
        // 20 ticks give the pool_exit node 2 rooms east time to be placed.
        host.tick(20);
        String exits = host.run(player, 0, "roomgen findroom exits");
        // Index 0 is skipped, so the first entry line must be the built exit, now nearest at 92
        // blocks.
        String first = exits.split("\n")[1];
        assertTrue(first.contains("@§r 92, 48, 0") && !first.contains("not built yet"), exits);
        assertPointsAt(pickUp(player, new ItemStack(Items.f_42522_, 1)), 92, 0);
    }

    /**
     * Joins in the overworld and ticks once before moving the player to y 40 at (x, z) in the pool
     * level.
     */
    private static ServerPlayer joinInPoolrooms(String name, double x, double z) {
        ServerPlayer player = host.join(name, TestHost.ENTRY);
        host.tick(1);
        player.m_8999_(pool, x, 40, z, 0, 0);
        return player;
    }

    private static void assertPointsAt(ItemStack compass, int x, int z) {
        CompoundTag tag = compass.tag();
        CompoundTag pos = tag.m_128469_("LodestonePos");
        // The lodestone Y checked is 2, whatever the anchor's height.
        assertEquals(List.of(x, 2, z), List.of(pos.m_128451_("X"), pos.m_128451_("Y"), pos.m_128451_("Z")), "yBottom + 2");
        assertEquals("backrooms:poolrooms", tag.m_128461_("LodestoneDimension"));
        assertTrue(tag.m_128471_("LodestoneTracked") && tag.m_128471_(PoolExitCompass.COMPASS_TAG));
        assertTrue(tag.m_128469_("display").m_128461_("Name").contains("Pool Exit Compass"));
    }

    /**
     * Posts a pickup event for a new item entity at the player's position and returns the same
     * stack, so the caller reads whatever tag the handler wrote on it.
     */
    private static ItemStack pickUp(ServerPlayer player, ItemStack stack) {
        MinecraftForge.EVENT_BUS.post(new EntityItemPickupEvent(player,
                new ItemEntity(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), stack)));
        return stack;
    }

    private static List<List<Integer>> columns(String reply) {
        List<List<Integer>> out = new ArrayList<>();
        // Takes x and z from each pool_exit line and skips y. ".*" cannot cross a newline, so each
        // match stays on one line.
        Matcher m = Pattern.compile("pool_exit.*@§r (-?\\d+), -?\\d+, (-?\\d+)").matcher(reply);
        while (m.find()) {
            out.add(List.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))));
        }
        return out;
    }

    private static String blockId(BlockPos pos) {
        return String.valueOf(ForgeRegistries.BLOCKS.getKey(pool.m_8055_(pos).m_60734_()));
    }

    /**
     * Chunk x goes into the low 32 bits and z into the high 32, each masked first so a negative x
     * does not fill the high half: chunk(-3, -3) is 0xFFFFFFFDFFFFFFFD.
     */
    private static long chunk(int x, int z) {
        return (x & 0xFFFFFFFFL) | (z & 0xFFFFFFFFL) << 32;
    }
}
