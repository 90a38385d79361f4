/*
 * Starts one server on a game dir prepared like an existing install: a partial config, a version
 * file holding 0.9, a user-edited bridge script under kubejs, and base_room as the only room. The
 * files are written between create and start, because start loads the mod, which reads them. The
 * tests check that the migrator backed up and merged the old config and that level load fills and
 * queues a saved spawn node. They also check that the user's bridge is evaluated instead of the
 * bundled one.
 */
package com.beltelin.roomgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltelin.roomgen.config.RoomgenConfig;
import com.beltelin.roomgen.config.RoomgenConfigMigrator;
import com.beltelin.roomgen.placement.PlacementQueue;

import dev.latvian.mods.kubejs.KubeJS;
import dev.latvian.mods.rhino.Context;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Config migration, entry bootstrap and the KubeJS plugin on a game dir that already holds the user's files: an older config, its own bridge script. */
class ExistingGameDirTest {
    /**
     * Both placement keys differ from their defaults (true and 4), and the array spans several
     * lines, so the merge must keep the user's values and layout.
     */
    static final String USER_CONFIG = "[placement]\n bootstrapEntryOnLoad = false\n roomsPerTick = 2\n"
            + "[rarity]\n portalRoomTemplates = [\n  \"old_portal\"]\n sculkedMinSpacingNodes = 5\n";
    static final String USER_BRIDGE = "// the pack's edited bridge\n";
    @TempDir
    static Path dir;
    static TestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.create(dir, USER_CONFIG);
        // A version differing from the running one, dev, makes the migrator run when the mod
        // loads.
        Files.writeString(dir.resolve("config/beltelin_roomgen.version"), "0.9\n");
        Files.createDirectories(dir.resolve("kubejs"));
        Files.writeString(dir.resolve("kubejs/roomgen_bridge.js"), USER_BRIDGE);
        host.room("base_room");
        host.start();
    }

    @Test
    void versionChangeMergesMissingKeysKeepingUserValues() throws Exception {
        Path config = dir.resolve("config/beltelin_roomgen-server.toml");
        Path bak = dir.resolve("config/beltelin_roomgen-server.toml.bak");
        // The backup must hold the user's file exactly as written, before any merge.
        assertEquals(USER_CONFIG, Files.readString(bak));
        String merged = Files.readString(config);
        assertTrue(merged.contains("bootstrapEntryOnLoad = false") && !merged.contains("bootstrapEntryOnLoad = true"));
        assertTrue(merged.contains("roomsPerTick = 2") && !merged.contains("roomsPerTick = 4"));
        assertTrue(merged.contains("maxPendingRooms = 12")); // key added to the user's section
        assertTrue(merged.contains("[debug]") && merged.contains("enableTestCommands = false")); // section added
        assertTrue(merged.contains(" portalRoomTemplates = [\n  \"old_portal\"]\n sculkedMinSpacingNodes = 5\n"), merged);
        assertEquals(List.of("old_portal"), RoomgenConfig.portalRoomTemplates());
        assertTrue(TestHost.log().contains("(was 0.9): added 4 section(s)"));
        assertEquals("dev", Files.readString(dir.resolve("config/beltelin_roomgen.version")).trim());
        assertFalse(RoomgenConfig.BOOTSTRAP_ENTRY.get());
        assertEquals(2, RoomgenConfig.ROOMS_PER_TICK.get());

        // same version again: the user's file is left alone
        Files.delete(bak);
        RoomgenConfigMigrator.applyIfNeeded(BeltelinRoomgen.LOGGER);
        assertFalse(Files.exists(bak));
        assertEquals(merged, Files.readString(config));
    }

    @Test
    void levelLoadFillsSavedSpawnNodeAndEnqueuesIt() {
        BlockPos e = TestHost.ENTRY;
        // the saved world has the spawn node; the mod's level-load work runs on the server's first tick
        host.overworld.m_7731_(e, ForgeRegistries.BLOCKS
                .getValue(new ResourceLocation("kubejs", "room_node_block_spawn")).m_49966_(), 3);
        host.tick(1);
        // The node's data compound must now name base_room with spawn slice 1, and the node must
        // be queued.
        CompoundTag data = host.overworld.m_7702_(e).m_187482_().m_128469_("data");
        assertEquals("base_room", data.m_128461_("room"));
        assertEquals(1, data.m_128451_("spawn_slice"));
        assertTrue(PlacementQueue.isNodePending(host.overworld, e));
        assertTrue(TestHost.log().contains("bootstrap queued first spawn room=base_room"));
        // the command bootstrap stayed off: no connectors seeded
        assertTrue(host.overworld.m_8055_(e.m_7918_(0, 0, -22)).m_60795_());
    }

    @Test
    void playerEditableBridgeTakesPrecedence() {
        List<Context.Evaluated> evaluated = KubeJS.getStartupScriptManager().context.getEvaluated();
        // Exactly one startup script is evaluated: the user's kubejs/roomgen_bridge.js with its
        // exact text, so the bundled bridge did not run as well.
        assertEquals(1, evaluated.size());
        assertEquals("kubejs/roomgen_bridge.js", evaluated.get(0).sourceName());
        assertEquals(USER_BRIDGE, evaluated.get(0).source());
    }
}
