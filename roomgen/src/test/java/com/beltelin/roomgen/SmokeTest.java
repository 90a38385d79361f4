/*
 * Checks the basic start path end to end. One server with base_room and the default config gets a
 * player at the entry and forty ticks. The log must then show base_room completed at the entry as
 * the spawn, and status and findroom must report it.
 */
package com.beltelin.roomgen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start as the README runs it: load, start, bootstrap places base_room, status and findroom answer. */
class SmokeTest {
    @TempDir
    Path dir;

    @Test
    void startPlacesBaseRoomAtTheEntryAndCommandsSeeIt() throws Exception {
        TestHost host = TestHost.create(dir, null);
        host.room("base_room");
        host.start();
        ServerPlayer player = host.join("Dev", TestHost.ENTRY);
        host.tick(40);
        assertTrue(TestHost.log().contains("completed base_room at BlockPos{x=-1000, y=48, z=-1000} spawn=true"),
                "bootstrap placed base_room at the entry within the first ticks");
        String status = host.run(player, 0, "roomgen status");
        assertTrue(status.contains("ready") && status.contains("depth="), status);
        // findroom any must return the nearest placed room, here base_room at the entry
        // coordinates.
        String found = host.run(player, 0, "/roomgen findroom any");
        assertTrue(found.contains("base_room") && found.contains("-1000, 48, -1000"), found);
    }
}
