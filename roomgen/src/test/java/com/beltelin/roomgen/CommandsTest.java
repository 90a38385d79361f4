/*
 * Exercises the player-facing /roomgen commands against one server shared by every test in the
 * class. That server starts with only base_room and the default config, and a player joins at the
 * entry. Because host, player and the placed-room and failure state are shared, each test sees
 * what the others placed or queued. host.run dispatches a command at the given permission level
 * and returns the replies collected from the player's received messages.
 */
package com.beltelin.roomgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltelin.roomgen.api.BeltelinRoomgenAPI;

import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The player commands of /roomgen, with the default config (test commands off). */
class CommandsTest {
    @TempDir
    static Path dir;
    static TestHost host;
    static ServerPlayer player;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.create(dir, null);
        host.room("base_room");
        host.start();
        // The sixty ticks give the entry bootstrap time to place base_room, because the first
        // assertion expects the player at the entry to be inside it.
        host.tick(60);
        player = host.join("Dev", TestHost.ENTRY);
        host.tick(20);
    }

    @Test
    void entryWhereamiAndPoolExitsFollowThePlayer() {
        // Standing at the entry, the player is inside base_room, whose class is large.
        assertTrue(host.run(player, 0, "roomgen whereami").contains("room:§r base_room  §7class:§r large"));

        player.m_8999_(host.server.m_129880_(TestHost.POOLROOMS), 0.5, 48, 0.5, 0f, 0f);
        String where = host.run(player, 0, "roomgen whereami");
        // In the pool-rooms level nothing is placed at the player's grid node yet, so whereami
        // says so and points to /roomgen failures.
        assertTrue(where.contains("grid node:") && where.contains("(not yet placed / data not loaded)"), where);
        assertTrue(where.contains("/roomgen failures"), where);
        // findroom exit must still name pool_exit even while findroom any reports no rooms placed
        // in this dimension.
        String exit = host.run(player, 0, "roomgen findroom exit");
        assertTrue(exit.contains("Nearest match for §bexit§r:") && exit.contains("name:§r pool_exit"), exit);
        assertTrue(host.run(player, 0, "roomgen findroom any").contains("No rooms placed yet in this dimension"));
        // A vast room node named after base_room is queued at the origin of the pool rooms. After
        // twenty ticks whereami must report it with base_room's class, large.
        assertTrue(BeltelinRoomgenAPI.tryEnqueueSpawnNode(player.m_284548_(), "backrooms:poolrooms", 0, 48, 0,
                "vast_up_7_base_room", 1, new CompoundTag()));
        host.tick(20);
        assertTrue(host.run(player, 0, "roomgen whereami").contains("room:§r vast_up_7_base_room  §7class:§r large"),
                "a vast room has its base room's class");

        // The reported y is 23, not the node height of 48, and x lands at -1000.5, the centre of
        // block -1000.
        assertEquals("[roomgen] Teleported to backrooms entry (-1000, 23, -1000).",
                host.run(player, 0, "roomgen entry"));
        assertEquals(host.overworld, player.m_9236_());
        assertEquals(-1000.5, player.m_20185_());
        assertEquals(23.0, player.m_20186_());

        // Dispatched without a player source, whereami returns 0 and only logs that it must be run
        // by a player.
        assertEquals(0, host.server.m_129892_().m_230957_(host.server.m_129893_(), "roomgen whereami"));
        assertTrue(TestHost.log().contains("[roomgen] must be run by a player"));
    }

    @Test
    void findroomByAnyNameAndClass() {
        // The free-text name Base Room must resolve to the room base_room.
        String byName = host.run(player, 0, "roomgen findroom Base Room");
        assertTrue(byName.startsWith("§e[roomgen] §rNearest match for §bBase Room§r:"), byName);
        assertTrue(byName.contains("name:§r base_room") && byName.contains("blocks away)"), byName);
        // The [Teleport] link appears only from permission 2; at 0 the reply has none.
        assertFalse(byName.contains("[Teleport]"), "tp is an operator command");
        assertTrue(host.run(player, 2, "roomgen findroom any").contains("[Teleport]"));
        String byClass = host.run(player, 0, "roomgen findroom large");
        assertTrue(byClass.contains("Nearest match for §blarge§r:") && byClass.contains("name:§r base_room"), byClass);
        // No unique room has been placed, so the reply is the plain not-found message without the
        // colour prefix that matches use.
        assertTrue(host.run(player, 0, "roomgen findroom unique")
                .startsWith("[roomgen] No 'unique' room found yet in this dimension."));
    }

    @Test
    void failuresListTheMostRecentPlacementFailures() {
        assertEquals("§e[roomgen]§r No placement failures recorded this session.", host.run(player, 0, "roomgen failures"));
        // Four nodes, each 47 blocks from the entry along one axis (1000 - 953 = 47), are queued
        // with room names that have no template. Each placement therefore fails with missing
        // template for slice 1.
        int[][] nodes = {{-953, -1000}, {-1047, -1000}, {-1000, -953}, {-1000, -1047}};
        for (int i = 0; i < 4; i++) {
            assertTrue(BeltelinRoomgenAPI.tryEnqueueLayeredNode(host.overworld, "minecraft:overworld",
                    nodes[i][0], 48, nodes[i][1], "missing_" + i, 1, false, new CompoundTag()));
        }
        host.tick(40);
        String all = host.run(player, 0, "roomgen failures");
        assertTrue(all.startsWith("§e[roomgen] §rLast 4 placement failure(s):\n"), all);
        assertTrue(all.contains("room=missing_0 node=-953, 48, -1000 reason=missing template for slice 1"), all);
        assertTrue(all.endsWith("(Most likely cause: room NBT template not found in mod resources.)"), all);
        // The count keeps the newest entries.
        String newest3 = all.substring(all.indexOf('\n', all.indexOf('\n') + 1) + 1);
        assertEquals("§e[roomgen] §rLast 3 placement failure(s):\n" + newest3, host.run(player, 0, "roomgen failures 3"));
    }

    @Test
    void roomsAndClassifyReportTheRoomClasses() throws Exception {
        // rooms and classify need permission 2; at 0 the dispatcher refuses them.
        String rooms = host.run(player, 2, "roomgen rooms");
        assertTrue(rooms.startsWith("§e[roomgen] §r1 rooms placed:\n  §7large:§r 1\n"), rooms);
        // classify answers at once and posts its result later, hence awaitReply. The incremental
        // scan finds 0 new rooms, while classify full rescans and counts base_room as 1.
        assertEquals("[roomgen] scanning room layouts...", host.run(player, 2, "roomgen classify"));
        assertTrue(awaitReply().startsWith("[roomgen] classified 0 new room(s). Totals: large=1"));
        assertEquals("[roomgen] scanning room layouts (full rescan)...", host.run(player, 2, "roomgen classify full"));
        assertEquals("[roomgen] classified 1 new room(s). Totals: large=1 — kubejs/config/sectors/room_classes.json",
                awaitReply());
    }

    @Test
    void gatedCommandsAreRefusedByTheDispatcher() {
        String zero = host.run(player, 0, "roomgen failures 0");
        // failures takes an integer with a minimum of 1, so 0 is rejected by Brigadier's argument
        // check before the command runs.
        assertTrue(zero.contains("Integer must not be less than 1"), zero);
        for (String command : new String[] {"roomgen rooms", "roomgen classify"}) {
            String reply = host.run(player, 0, command);
            // At permission 0 neither command may produce its normal reply.
            assertFalse(reply.contains("rooms placed") || reply.contains("scanning"), reply);
        }
        // The dev commands: op, but enableTestCommands is off.
        for (String command : new String[] {"roomgen debug on", "roomgen test run"}) {
            String reply = host.run(player, 4, command);
            // With enableTestCommands off, even permission 4 gets Incorrect argument, so the dev
            // subcommands fail at parsing rather than at a permission check.
            assertTrue(reply.startsWith("Incorrect argument"), reply);
        }
    }

    // The classifier replies from its worker thread through server.execute, run on a later tick.
    private static String awaitReply() throws InterruptedException {
        // Polls up to 200 rounds, sleeping 10 ms and ticking once per round so tasks queued on the
        // server run, about 2 s in all. It returns every message received after the starting
        // count, or an empty string on timeout.
        int before = player.receivedMessages().size();
        for (int i = 0; i < 200 && player.receivedMessages().size() == before; i++) {
            Thread.sleep(10);
            host.tick(1);
        }
        return TestHost.text(player.receivedMessages().subList(before, player.receivedMessages().size()));
    }
}
