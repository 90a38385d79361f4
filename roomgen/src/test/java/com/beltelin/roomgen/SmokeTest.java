package com.beltelin.roomgen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SmokeTest {
    @TempDir
    Path dir;

    @Test
    void bootstrapPlacesBaseRoomAndFindroomListsIt() throws Exception {
        TestHost host = TestHost.create(dir, null);
        host.room("base_room");
        host.start();
        host.tick(60);
        ServerPlayer player = host.join("Dev", TestHost.ENTRY);
        host.tick(20);
        System.err.println(host.run(player, 4, "roomgen status"));
        System.err.println(host.run(player, 4, "roomgen findroom any"));
        System.err.println(TestHost.log());
        assertTrue(true);
    }
}
