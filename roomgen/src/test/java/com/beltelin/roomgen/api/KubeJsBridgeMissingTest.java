package com.beltelin.roomgen.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltelin.roomgen.TestHost;

import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The bridge callbacks without a pack (own JVM: the bridge keeps its callbacks and warnings in statics). */
class KubeJsBridgeMissingTest {
    @TempDir
    Path dir;

    @Test
    void missingPackFunctionsWarnOnceAndPickNoRoom() throws Exception {
        TestHost host = TestHost.create(dir, null);
        for (int s = 1; s <= 4; s++) {
            host.template("slice" + s + "/base_room", 47, 23, 0, 23, "kubejs:carpet", 10, 1, 10, "kubejs:feature_node");
        }
        host.start();
        host.join("Dev", TestHost.ENTRY);
        host.tick(60); // the bootstrap room: finalize, its feature node, then graph expansion
        assertTrue(BeltelinRoomgenAPI.tryEnqueueSpawnNode(host.overworld, "minecraft:overworld", -954, 48, -1000,
                "base_room", 1, new CompoundTag()));
        host.tick(60); // a second room through the same paths
        assertEquals(0, BeltelinRoomgenAPI.getQueueDepth(), "no picker: expansion queues no neighbour");
        for (String warning : new String[] {"finalize callback not registered",
                "tickFeatureNode callback not registered", "no pack anchor function on KubeJS scope",
                "pickRoom callback not registered"}) {
            assertEquals(1, TestHost.log().lines().filter(l -> l.contains(warning)).count(), warning);
        }
        host.stop();
    }
}
