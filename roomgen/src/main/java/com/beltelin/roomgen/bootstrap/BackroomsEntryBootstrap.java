/*
 * Places the first spawn room in the overworld once the server has started. onServerStarted arms a
 * one-tick countdown when config and setup allow it, and onServerTick counts it down on END-phase
 * ticks before calling bootstrap. bootstrap force-loads chunks around a fixed anchor and stops if
 * a room is already recorded there or an established node block sits at the anchor. Otherwise it
 * seeds the spawn node and four connectors through server commands, then enqueues the spawn room
 * directly when the Java placer API is ready. The static countdown is the only state shared
 * between the handlers, with -1 meaning idle.
 */
package com.beltelin.roomgen.bootstrap;

import com.beltelin.roomgen.BeltelinRoomgen;
import com.beltelin.roomgen.api.BeltelinRoomgenAPI;
import com.beltelin.roomgen.config.RoomgenConfig;
import com.beltelin.roomgen.placement.ChunkLoadHelper;
import com.beltelin.roomgen.placement.PlacedRoomRegistry;
import com.beltelin.roomgen.placement.PlacementQueue;
import com.beltelin.roomgen.test.RoomgenFakePlayer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Seeds the entry spawn node in the overworld after server start and enqueues the first spawn
 * room when the Java placer is ready.
 */
@Mod.EventBusSubscriber(
    modid = "beltelin_roomgen",
    bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BackroomsEntryBootstrap {

  /**
   * Compared against the registry key of the block at the anchor: anything other than this spawn
   * node id makes bootstrap seed a fresh node.
   */
  private static final ResourceLocation SPAWN_NODE =
      new ResourceLocation("kubejs", "room_node_block_spawn");
  /**
   * This and the four ids below mark a node that has already become a room, and any of them stops
   * the bootstrap in isEstablishedRoomNode.
   */
  private static final ResourceLocation ROOM_NODE =
      new ResourceLocation("kubejs", "room_node_block");
  private static final ResourceLocation DEAD_ROOM_NODE =
      new ResourceLocation("kubejs", "dead_room_node_block");
  private static final ResourceLocation LAYERED_ROOM_NODE =
      new ResourceLocation("kubejs", "layered_room_node_block");
  private static final ResourceLocation REDSTONE_ROOM_NODE =
      new ResourceLocation("kubejs", "redstone_room_node_block");
  private static final ResourceLocation UNSTABLE_ROOM_NODE =
      new ResourceLocation("kubejs", "unstable_room_node_block");
  private static final String DEFAULT_STARTING_ROOM = "base_room";

  /**
   * Counts END-phase server ticks. It is set to 1 at server start, so the first END tick drops it
   * to 0, which is not above 0, and bootstrap runs on that same tick.
   */
  private static int ticksUntilBootstrap = -1;

  private BackroomsEntryBootstrap() {}

  @SubscribeEvent
  public static void onServerStarted(ServerStartedEvent event) {
    // A disabled flag or incomplete setup leaves the countdown at -1, so onServerTick never starts
    // the bootstrap.
    if (!RoomgenConfig.ENABLED.get()
        || !RoomgenConfig.BOOTSTRAP_ENTRY.get()
        || !BeltelinRoomgen.isSetupComplete()) {
      return;
    }
    ticksUntilBootstrap = 1;
    BeltelinRoomgen.LOGGER.info(
        "[roomgen] entry bootstrap scheduled for overworld {}, {}, {}",
        RoomgenFakePlayer.DEFAULT_OVERWORLD_NODE_X,
        RoomgenFakePlayer.DEFAULT_OVERWORLD_NODE_Y,
        RoomgenFakePlayer.DEFAULT_OVERWORLD_NODE_Z);
  }

  @SubscribeEvent
  public static void onServerTick(TickEvent.ServerTickEvent event) {
    // START-phase ticks are ignored so the countdown moves once per server tick.
    if (event.phase != TickEvent.Phase.END || ticksUntilBootstrap < 0) {
      return;
    }
    ticksUntilBootstrap--;
    if (ticksUntilBootstrap > 0) {
      return;
    }
    // Reset before calling bootstrap, so no later tick runs it again, even if bootstrap throws.
    ticksUntilBootstrap = -1;
    bootstrap(event.getServer());
  }

  /**
   * Public and callable directly; unlike onServerStarted it does not check the config flags or
   * setup state.
   */
  public static void bootstrap(MinecraftServer server) {
    ServerLevel overworld = server.m_129783_();
    BlockPos anchor = RoomgenFakePlayer.defaultNodeBlockPos();
    ChunkLoadHelper.acquire(overworld, anchor);
    // Force-load the 5x5 chunk area around the anchor (forceload takes block coordinates).
    int cx = anchor.m_123341_() >> 4;
    // The arithmetic shift floors, so negative block coordinates map to the right chunk: block x
    // -1 gives chunk -1. The command then turns chunk numbers back into corner block coordinates,
    // e.g. cx 3 gives blocks 16 to 80, which covers chunks 1 to 5.
    int cz = anchor.m_123343_() >> 4;
    server.m_129892_()
        .m_230957_(
            server.m_129893_(),
            String.format(
                "execute in minecraft:overworld run forceload add %d %d %d %d",
                (cx - 2) << 4, (cz - 2) << 4, (cx + 2) << 4, (cz + 2) << 4));

    // The forceload command runs before this check, so the area around the anchor is force-loaded
    // even when bootstrap returns early.
    if (shouldSkipBootstrap(overworld, anchor)) {
      return;
    }

    // The anchor block is read again after the skip check; any block other than the spawn node,
    // air included, leads to seeding.
    BlockState anchorState = overworld.m_8055_(anchor);
    ResourceLocation anchorId = ForgeRegistries.BLOCKS.getKey(anchorState.m_60734_());
    if (!SPAWN_NODE.equals(anchorId)) {
      BeltelinRoomgen.LOGGER.info(
          "[roomgen] entry bootstrap: seeding spawn node at {} (was {})",
          anchor,
          anchorId);
      seedFirstNode(server);
    } else {
      BeltelinRoomgen.LOGGER.info(
          "[roomgen] entry bootstrap: spawn node present at {}, queueing placement",
          anchor);
    }

    // Enqueueing happens whether the node was just seeded or was already present, but only when
    // the placer reports ready.
    if (BeltelinRoomgenAPI.isReady()) {
      // The boolean result is only logged; a false result is not retried.
      boolean queued =
          PlacementQueue.enqueueSpawn(
              overworld,
              "minecraft:overworld",
              anchor.m_123341_(),
              anchor.m_123342_(),
              anchor.m_123343_(),
              DEFAULT_STARTING_ROOM,
              1,
              new CompoundTag());
      BeltelinRoomgen.LOGGER.info(
          "[roomgen] entry bootstrap: direct spawn enqueue {}", queued ? "ok" : "skipped");
    } else {
      BeltelinRoomgen.LOGGER.warn(
          "[roomgen] entry bootstrap: Java placer not ready; spawn block must tick via KubeJS");
    }
  }

  /**
   * The registry check comes first, so a recorded room skips the bootstrap whatever block now
   * stands at the anchor.
   */
  private static boolean shouldSkipBootstrap(ServerLevel overworld, BlockPos anchor) {
    if (PlacedRoomRegistry.INSTANCE.hasAt(anchor, overworld.m_46472_())) {
      BeltelinRoomgen.LOGGER.info(
          "[roomgen] entry bootstrap: spawn already in placed-room registry at {} — skipping",
          anchor);
      return true;
    }
    BlockState state = overworld.m_8055_(anchor);
    ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
    if (isEstablishedRoomNode(id)) {
      BeltelinRoomgen.LOGGER.info(
          "[roomgen] entry bootstrap: established room node {} at {} — skipping", id, anchor);
      return true;
    }
    return false;
  }

  /**
   * The constants sit on the left of equals, so a null or unknown id returns false instead of
   * throwing.
   */
  private static boolean isEstablishedRoomNode(ResourceLocation blockId) {
    return ROOM_NODE.equals(blockId)
        || DEAD_ROOM_NODE.equals(blockId)
        || LAYERED_ROOM_NODE.equals(blockId)
        || REDSTONE_ROOM_NODE.equals(blockId)
        || UNSTABLE_ROOM_NODE.equals(blockId);
  }

  /**
   * Blocks are placed through setblock commands run as the server's own command source, so each
   * call replaces whatever block is at that position.
   */
  private static void seedFirstNode(MinecraftServer server) {
    BlockPos anchor = RoomgenFakePlayer.defaultNodeBlockPos();
    int x = anchor.m_123341_();
    int y = anchor.m_123342_();
    int z = anchor.m_123343_();
    CommandSourceStack source = server.m_129893_();
    server.m_129892_()
        .m_230957_(
            source,
            String.format(
                "execute in minecraft:overworld run setblock %d %d %d kubejs:room_node_block_spawn",
                x,
                y,
                z));
    // Exit connectors 22 blocks out on each horizontal side of the spawn node.
    server.m_129892_()
        .m_230957_(
            source,
            String.format(
                "execute in minecraft:overworld run setblock %d %d %d kubejs:room_node_connector[facing=north]",
                x,
                y,
                z - 22));
    // With an anchor at (100, 64, 100), the connectors land at z 78 and 122 and at x 78 and 122,
    // each facing away from the node along its axis.
    server.m_129892_()
        .m_230957_(
            source,
            String.format(
                "execute in minecraft:overworld run setblock %d %d %d kubejs:room_node_connector[facing=south]",
                x,
                y,
                z + 22));
    server.m_129892_()
        .m_230957_(
            source,
            String.format(
                "execute in minecraft:overworld run setblock %d %d %d kubejs:room_node_connector[facing=west]",
                x - 22,
                y,
                z));
    server.m_129892_()
        .m_230957_(
            source,
            String.format(
                "execute in minecraft:overworld run setblock %d %d %d kubejs:room_node_connector[facing=east]",
                x + 22,
                y,
                z));
  }
}
