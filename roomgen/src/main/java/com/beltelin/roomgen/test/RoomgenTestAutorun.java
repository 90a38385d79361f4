/*
 * Runs a headless test sequence on the server tick once the server has started. A static phase and
 * countdown form a state machine. After a start delay it forceloads chunks around the default node
 * and spawns the fake player, then waits until those chunks are ready, places a spawn node with
 * four connectors by command, and stops. runHarness enters the same sequence directly at the
 * preload step.
 */
package com.beltelin.roomgen.test;

import com.beltelin.roomgen.BeltelinRoomgen;
import com.beltelin.roomgen.RoomgenDebug;
import com.beltelin.roomgen.placement.ChunkLoadHelper;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Optional headless harness driven by {@code -Dbeltelin_roomgen.test.autorun=true}. */
@Mod.EventBusSubscriber(modid = "beltelin_roomgen", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RoomgenTestAutorun {
    /**
     * Read once when the class loads, so the property must be set when the JVM launches.
     */
    private static final boolean AUTORUN =
        Boolean.getBoolean("beltelin_roomgen.test.autorun");

    private static final int INITIAL_DELAY_TICKS = 200;
    private static final int PRELOAD_WAIT_TICKS = 300;

    /**
     * Only WAIT_START, PRELOAD, WAIT_CHUNKS and SEED advance on ticks; IDLE and DONE are ignored.
     */
    private static Phase phase = Phase.IDLE;
    private static int ticksRemaining;

    private RoomgenTestAutorun() {
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        if (!AUTORUN || !RoomgenTestAccess.isTestCommandsEnabled()) {
            return;
        }
        phase = Phase.WAIT_START;
        ticksRemaining = INITIAL_DELAY_TICKS;
        BeltelinRoomgen.LOGGER.info("[roomgen:test] autorun scheduled in {} ticks", ticksRemaining);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Counting only the END phase makes each server tick decrement the countdown once.
        if (event.phase != TickEvent.Phase.END || phase == Phase.IDLE || phase == Phase.DONE) {
            return;
        }
        // Because of the pre-decrement, a count of n acts on the nth tick, and a count of 1 acts
        // on the very next tick.
        if (--ticksRemaining > 0) {
            return;
        }

        MinecraftServer server = event.getServer();
        switch (phase) {
            case WAIT_START -> beginPreload(server);
            case PRELOAD, WAIT_CHUNKS -> waitForChunks(server);
            case SEED -> {
                phase = Phase.DONE;
                BeltelinRoomgen.LOGGER.info("[roomgen:test] autorun complete — spawn node seeded + fake player at backrooms entry");
            }
            default -> {
            }
        }
    }

    /** Start the harness manually, skipping the initial start delay. */
    public static void runHarness(MinecraftServer server) {
        BeltelinRoomgen.LOGGER.info("[roomgen:test] manual harness starting");
        RoomgenDebug.setRuntimeOverride(true);
        beginPreload(server);
        phase = Phase.PRELOAD;
        ticksRemaining = PRELOAD_WAIT_TICKS;
    }

    private static void beginPreload(MinecraftServer server) {
        BeltelinRoomgen.LOGGER.info("[roomgen:test] autorun phase 1 — preloading backrooms chunks");
        RoomgenDebug.setRuntimeOverride(true);

        ServerLevel overworld = server.m_129783_();
        BlockPos anchor = RoomgenFakePlayer.defaultNodeBlockPos();
        ChunkLoadHelper.acquire(overworld, anchor);

        RoomgenFakePlayer.spawnDefaultBackrooms(server);
        CommandSourceStack source = server.m_129893_();
        // With the anchor at -1000, -1000 >> 4 is -63, so the forceload range runs from (-65 << 4)
        // = -1040 to (-61 << 4) = -976 on both axes. That is a 5 by 5 chunk square centred on the
        // node's chunk.
        int chunkX = anchor.m_123341_() >> 4;
        int chunkZ = anchor.m_123343_() >> 4;
        server.m_129892_().m_230957_(source, String.format(
            "execute in minecraft:overworld run forceload add %d %d %d %d",
            (chunkX - 2) << 4, (chunkZ - 2) << 4, (chunkX + 2) << 4, (chunkZ + 2) << 4));

        phase = Phase.PRELOAD;
        ticksRemaining = PRELOAD_WAIT_TICKS;
    }

    private static void waitForChunks(MinecraftServer server) {
        ServerLevel overworld = server.m_129783_();
        BlockPos anchor = RoomgenFakePlayer.defaultNodeBlockPos();
        // Until the chunks are ready, it reacquires them and retries every 40 ticks, with no limit
        // on retries.
        if (!ChunkLoadHelper.areChunksReady(overworld, anchor)) {
            ChunkLoadHelper.acquire(overworld, anchor);
            BeltelinRoomgen.LOGGER.info("[roomgen:test] waiting for chunks around {}", anchor);
            ticksRemaining = 40;
            phase = Phase.WAIT_CHUNKS;
            return;
        }

        seedWorld(server);
    }

    private static void seedWorld(MinecraftServer server) {
        BeltelinRoomgen.LOGGER.info("[roomgen:test] autorun phase 2 — seeding spawn node + connectors");

        ServerLevel overworld = server.m_129783_();
        BlockPos anchor = RoomgenFakePlayer.defaultNodeBlockPos();
        // Acquiring the chunks again right before the setblock commands keeps the area loaded
        // while they run.
        ChunkLoadHelper.acquire(overworld, anchor);

        seedFirstNode(server);
        phase = Phase.SEED;
        // Moves to SEED for one tick, and the tick after that marks the run DONE.
        ticksRemaining = 1;
    }

    /**
     * Places the spawn node block at the anchor and one connector 22 blocks out along each
     * horizontal direction, each facing away from the node: north at z - 22, south at z + 22, west
     * at x - 22 and east at x + 22.
     */
    private static void seedFirstNode(MinecraftServer server) {
        BlockPos pos = RoomgenFakePlayer.defaultNodeBlockPos();
        int x = pos.m_123341_();
        int y = pos.m_123342_();
        int z = pos.m_123343_();
        CommandSourceStack source = server.m_129893_();

        // Each command names the overworld explicitly, so the result does not depend on the
        // dimension of the command source.
        server.m_129892_().m_230957_(source, String.format(
            "execute in minecraft:overworld run setblock %d %d %d kubejs:room_node_block_spawn",
            x, y, z));
        server.m_129892_().m_230957_(source, String.format(
            "execute in minecraft:overworld run setblock %d %d %d kubejs:room_node_connector[facing=north]",
            x, y, z - 22));
        server.m_129892_().m_230957_(source, String.format(
            "execute in minecraft:overworld run setblock %d %d %d kubejs:room_node_connector[facing=south]",
            x, y, z + 22));
        server.m_129892_().m_230957_(source, String.format(
            "execute in minecraft:overworld run setblock %d %d %d kubejs:room_node_connector[facing=west]",
            x - 22, y, z));
        server.m_129892_().m_230957_(source, String.format(
            "execute in minecraft:overworld run setblock %d %d %d kubejs:room_node_connector[facing=east]",
            x + 22, y, z));
    }

    private enum Phase {
        IDLE,
        WAIT_START,
        PRELOAD,
        WAIT_CHUNKS,
        SEED,
        DONE
    }
}
