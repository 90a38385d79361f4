/*
 * Keeps at most one test fake player alive in a static field, spawning it at given coordinates in
 * a dimension and discarding it on request. spawn always discards the previous player first, so
 * callers can respawn without cleaning up. The class also supplies the default node position that
 * tests use and parses dimension ids into level keys.
 */
package com.beltelin.roomgen.test;

import com.beltelin.roomgen.BeltelinRoomgen;
import com.mojang.authlib.GameProfile;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;

/**
 * Stable fake player for in-world structure tests.
 */
public final class RoomgenFakePlayer {
    public static final UUID TEST_UUID = UUID.fromString("00000000-0000-4000-8000-000000000001");
    public static final String TEST_NAME = "RoomgenTestBot";

    /**
     * A fixed profile means the factory yields the same identity on every spawn.
     */
    private static final GameProfile TEST_PROFILE = new GameProfile(TEST_UUID, TEST_NAME);

    /** Default overworld anchor for room generation tests. */
    public static final int DEFAULT_OVERWORLD_NODE_X = -1000;
    public static final int DEFAULT_OVERWORLD_NODE_Y = 48;
    public static final int DEFAULT_OVERWORLD_NODE_Z = -1000;

    /**
     * The one player created by spawn, or null when none is active.
     */
    private static FakePlayer active;

    private RoomgenFakePlayer() {
    }

    public static Optional<FakePlayer> getActive() {
        return Optional.ofNullable(active);
    }

    /**
     * Throws for an unknown dimension before touching the current player, so a bad key leaves any
     * active player in place.
     */
    public static FakePlayer spawn(MinecraftServer server, ResourceKey<Level> dimension, double x, double y, double z) {
        ServerLevel level = server.m_129880_(dimension);
        if (level == null) {
            throw new IllegalArgumentException("Unknown dimension: " + dimension.m_135782_());
        }

        despawn(server);

        // The factory can hand back an instance that is already in the world, so the player is
        // added only when it is not.
        FakePlayer player = FakePlayerFactory.get(level, TEST_PROFILE);
        player.m_6034_(x, y, z);
        player.m_146922_(90f);
        player.m_146926_(0f);
        player.m_21153_(player.m_21233_());
        player.m_6593_(Component.m_237113_(TEST_NAME));
        player.m_6842_(false);

        if (!player.isAddedToWorld()) {
            level.m_7967_(player);
        }

        active = player;
        BeltelinRoomgen.LOGGER.info("[roomgen:test] spawned fake player {} at {}, {}, {} in {}",
            TEST_NAME, x, y, z, dimension.m_135782_());
        return player;
    }

    /**
     * Spawns at the centre of the default node block: -1000 + 0.5 = -999.5 on both horizontal
     * axes, at height 48.
     */
    public static FakePlayer spawnDefaultBackrooms(MinecraftServer server) {
        return spawn(server, Level.f_46428_, -999.5, 48.0, -999.5);
    }

    /**
     * Clears the reference before removal, so getActive reports no player from then on; returns
     * false when nothing was active.
     */
    public static boolean despawn(MinecraftServer server) {
        if (active == null) return false;
        FakePlayer player = active;
        active = null;
        player.m_142687_(Entity.RemovalReason.DISCARDED);
        BeltelinRoomgen.LOGGER.info("[roomgen:test] despawned fake player {}", TEST_NAME);
        return true;
    }

    public static BlockPos defaultNodeBlockPos() {
        return new BlockPos(
            DEFAULT_OVERWORLD_NODE_X,
            DEFAULT_OVERWORLD_NODE_Y,
            DEFAULT_OVERWORLD_NODE_Z);
    }

    /**
     * An id without a namespace gets minecraft:, so the_nether becomes minecraft:the_nether; a
     * null parse result is rejected.
     */
    public static ResourceKey<Level> parseDimension(String id) {
        String normalized = id.contains(":") ? id : "minecraft:" + id;
        ResourceLocation location = ResourceLocation.m_135820_(normalized);
        if (location == null) {
            throw new IllegalArgumentException("Invalid dimension id: " + id);
        }
        return ResourceKey.m_135785_(Registries.f_256858_, location);
    }
}
