/*
 * Runs one server with entry bootstrap off, enableTestCommands on and the autorun harness enabled,
 * and walks through every dev command in a single test. The first autorun completes after the
 * join, leaving a spawn node at the entry, a north-facing connector and the fake player. The test
 * then toggles debug, despawns and respawns the fake player, seeds a node and runs the bootstrap.
 * Last it starts the manual harness, which must complete a second time. Completions are counted
 * from the captured log.
 */
package com.beltelin.roomgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The dev commands with {@code enableTestCommands = true}, and the autorun harness. The harness reads
 * its system property once, when its class is first used, so it is set before the mod is loaded.
 */
class DevCommandsTest {
    static {
        System.setProperty("beltelin_roomgen.test.autorun", "true");
    }

    /**
     * Logged each time a harness run finishes; completions counts its occurrences in the log.
     */
    private static final String COMPLETE = "[roomgen:test] autorun complete";

    @TempDir
    Path dir;

    @Test
    void autorunHarnessAndDevCommandsDoTheirWork() throws Exception {
        TestHost host = TestHost.create(dir,
                "[placement]\n bootstrapEntryOnLoad = false\n[debug]\n enableTestCommands = true\n");
        host.room("base_room");
        host.start();
        ServerPlayer player = host.join("Dev", TestHost.ENTRY);
        tickUntilComplete(host, 1);
        assertEquals("kubejs:room_node_block_spawn", blockAt(host, TestHost.ENTRY));
        assertEquals("kubejs:room_node_connector", blockAt(host, TestHost.ENTRY.m_122013_(22)));
        assertEquals(Direction.NORTH, host.overworld.m_8055_(TestHost.ENTRY.m_122013_(22))
                .m_61143_(BlockStateProperties.f_61374_));
        // The harness's fake player, RoomgenTestBot, must stand at -999.5, 48.0, which is block
        // -1000 of the entry plus 0.5.
        assertTrue(fakePlayerPresent(host));

        // debug needs permission 2; at 0 the argument is rejected.
        assertTrue(host.run(player, 0, "roomgen debug off").startsWith("Incorrect argument"));
        // debug on and off report the runtime flag, and status reads it back as debugMode, so each
        // toggle is checked by a status call.
        assertEquals("[roomgen] runtime debug=false", host.run(player, 2, "roomgen debug off"));
        assertEquals("[roomgen] debugMode=false", host.run(player, 2, "roomgen debug status"));
        assertEquals("[roomgen] runtime debug=true", host.run(player, 2, "roomgen debug on"));
        assertEquals("[roomgen] debugMode=true", host.run(player, 2, "roomgen debug status"));

        assertEquals("[roomgen:test] fake player removed", host.run(player, 2, "roomgen test despawnfake"));
        assertFalse(fakePlayerPresent(host));
        // A second despawnfake finds nothing to remove and says no fake player is active.
        assertEquals("[roomgen:test] no fake player active", host.run(player, 2, "roomgen test despawnfake"));
        assertEquals("[roomgen:test] fake player at -999.5, 48.0, -999.5 in minecraft:overworld",
                host.run(player, 2, "roomgen test spawnfake"));
        assertTrue(fakePlayerPresent(host));

        // The entry block is set to air first, so a spawn node found there afterwards must come
        // from seednode.
        host.run(player, 2, "setblock -1000 48 -1000 minecraft:air");
        assertEquals("Changed the block at -1000, 48, -1000\n"
                + "[roomgen:test] seeded spawn node at BlockPos{x=-1000, y=48, z=-1000}",
                host.run(player, 2, "roomgen test seednode"));
        assertEquals("kubejs:room_node_block_spawn", blockAt(host, TestHost.ENTRY));

        // The bootstrap queues base_room at the entry, and twenty ticks later findroom must find
        // it.
        assertEquals("[roomgen:test] entry bootstrap run at -1000, 48, -1000",
                host.run(player, 2, "roomgen test bootstrap"));
        host.tick(20);
        assertTrue(host.run(player, 0, "roomgen findroom base_room").contains("name:§r base_room"));

        // The manual run must log its start and add a second completion line to the log.
        assertEquals("[roomgen:test] harness run (fake player + seeded node)", host.run(player, 2, "roomgen test run"));
        assertTrue(TestHost.log().contains("[roomgen:test] manual harness starting"));
        tickUntilComplete(host, 2);
    }

    private static void tickUntilComplete(TestHost host, int times) {
        // Ticks one at a time, up to 600 times, until the log holds the expected number of
        // completions. It then asserts the exact count, so an extra completion fails too.
        for (int i = 0; i < 600 && completions() < times; i++) {
            host.tick(1);
        }
        assertEquals(times, completions(), "autorun completions");
    }

    private static int completions() {
        // A limit of -1 keeps trailing empty strings, so n markers give n+1 parts even when the
        // log ends with one: "a[x]b[x]" splits into a, b and "", which is 3 parts, so 2
        // completions. Pattern.quote makes the brackets and colon literal.
        return TestHost.log().split(Pattern.quote(COMPLETE), -1).length - 1;
    }

    private static String blockAt(TestHost host, BlockPos pos) {
        return ForgeRegistries.BLOCKS.getKey(host.overworld.m_8055_(pos).m_60734_()).toString();
    }

    private static boolean fakePlayerPresent(TestHost host) {
        // Only the first entity named RoomgenTestBot is checked, and it counts as present only at
        // the expected position.
        for (Entity entity : host.overworld.entities()) {
            if (entity.m_7755_().getString().equals("RoomgenTestBot")) {
                return entity.m_20185_() == -999.5 && entity.m_20186_() == 48.0;
            }
        }
        return false;
    }
}
