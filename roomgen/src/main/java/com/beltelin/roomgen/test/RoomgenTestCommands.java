/*
 * Builds a "roomgen" command tree when Forge fires its command registration event. The "debug"
 * branch switches or reports a runtime debug override in RoomgenDebug, and the "test" branch
 * spawns or removes a fake player, places a spawn node block, runs the entry bootstrap, or runs
 * the test harness. Both branches share one gate, mayUseTestCommands. Each handler sends feedback
 * to the calling source and returns 1 on success or 0 on a reported failure; seedNode instead
 * passes on the result of the command it runs.
 */
package com.beltelin.roomgen.test;

import com.beltelin.roomgen.BeltelinRoomgen;
import com.beltelin.roomgen.RoomgenDebug;
import com.beltelin.roomgen.bootstrap.BackroomsEntryBootstrap;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "beltelin_roomgen", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RoomgenTestCommands {
    private RoomgenTestCommands() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The test branch is built on its own and attached under "roomgen" at the end. Its single
        // requires check gates all five child literals, so none of them needs its own check.
        LiteralArgumentBuilder<CommandSourceStack> test = Commands.m_82127_("test")
            .requires(RoomgenTestCommands::mayUseTestCommands)
            .then(Commands.m_82127_("spawnfake")
                .executes(ctx -> spawnFakeDefault(ctx.getSource())))
            .then(Commands.m_82127_("despawnfake")
                .executes(ctx -> despawnFake(ctx.getSource())))
            .then(Commands.m_82127_("seednode")
                .executes(ctx -> seedNode(ctx.getSource())))
            .then(Commands.m_82127_("bootstrap")
                .executes(ctx -> bootstrapEntry(ctx.getSource())))
            .then(Commands.m_82127_("run")
                .executes(ctx -> runHarness(ctx.getSource())));

        event.getDispatcher().register(
            Commands.m_82127_("roomgen")
                .then(Commands.m_82127_("debug")
                    .requires(RoomgenTestCommands::mayUseTestCommands)
                    .then(Commands.m_82127_("on").executes(ctx -> setDebug(ctx.getSource(), true)))
                    .then(Commands.m_82127_("off").executes(ctx -> setDebug(ctx.getSource(), false)))
                    .then(Commands.m_82127_("status").executes(ctx -> debugStatus(ctx.getSource()))))
                .then(test));
    }

    /**
     * Both conditions must hold: the source must pass m_6761_(2), and RoomgenTestAccess must
     * report test commands enabled. Either one failing hides the whole branch.
     */
    private static boolean mayUseTestCommands(CommandSourceStack source) {
        return source.m_6761_(2) && RoomgenTestAccess.isTestCommandsEnabled();
    }

    private static int debugStatus(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_(
            "[roomgen] debugMode=" + RoomgenDebug.isEnabled()), false);
        return 1;
    }

    private static int setDebug(CommandSourceStack source, boolean on) {
        // The new value is stored before the feedback is sent, so the message reflects the state
        // already in effect.
        RoomgenDebug.setRuntimeOverride(on);
        source.m_288197_(() -> Component.m_237113_("[roomgen] runtime debug=" + on), true);
        // Also logged with the source's name, so the change can be traced on the server and not
        // only in chat.
        BeltelinRoomgen.LOGGER.info("[roomgen:test] runtime debug={} by {}", on, source.m_81368_());
        return 1;
    }

    private static int spawnFakeDefault(CommandSourceStack source) {
        // The half-block offsets put the fake player in the middle of a block: floor(-999.5) is
        // -1000, giving block -1000, 48, -1000. That matches the position named in the bootstrap
        // message.
        return spawnFakeOverworld(source, -999.5, 48, -999.5);
    }

    private static int spawnFakeOverworld(CommandSourceStack source, double x, double y, double z) {
        return spawnFake(source, "minecraft:overworld", x, y, z);
    }

    private static int spawnFake(CommandSourceStack source, String dimension, double x, double y, double z) {
        MinecraftServer server = source.m_81377_();
        // Any exception, from parsing the dimension or from spawning, is caught here. Its message
        // goes back to the source, and returning 0 marks the command as failed.
        try {
            RoomgenFakePlayer.spawn(server, RoomgenFakePlayer.parseDimension(dimension), x, y, z);
            source.m_288197_(() -> Component.m_237113_(
                String.format("[roomgen:test] fake player at %.1f, %.1f, %.1f in %s", x, y, z, dimension)), true);
            return 1;
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("[roomgen:test] spawn failed: " + e.getMessage()));
            return 0;
        }
    }

    private static int despawnFake(CommandSourceStack source) {
        // despawn returns false when no fake player exists, which leads to the error branch below.
        if (RoomgenFakePlayer.despawn(source.m_81377_())) {
            source.m_288197_(() -> Component.m_237113_("[roomgen:test] fake player removed"), true);
            return 1;
        }
        source.m_81352_(Component.m_237113_("[roomgen:test] no fake player active"));
        return 0;
    }

    private static int seedNode(CommandSourceStack source) {
        BlockPos pos = RoomgenFakePlayer.defaultNodeBlockPos();
        // Runs a setblock command as the same source through the server's command dispatcher,
        // forced into the overworld. That command's result becomes this command's return value, so
        // a failed placement shows up in the count.
        int result = source.m_81377_().m_129892_()
            .m_230957_(source, String.format(
                "execute in minecraft:overworld run setblock %d %d %d kubejs:room_node_block_spawn",
                pos.m_123341_(),
                pos.m_123342_(),
                pos.m_123343_()));
        source.m_288197_(() -> Component.m_237113_(
            "[roomgen:test] seeded spawn node at " + pos), true);
        return result;
    }

    private static int bootstrapEntry(CommandSourceStack source) {
        BackroomsEntryBootstrap.bootstrap(source.m_81377_());
        source.m_288197_(() -> Component.m_237113_(
            "[roomgen:test] entry bootstrap run at -1000, 48, -1000"), true);
        return 1;
    }

    private static int runHarness(CommandSourceStack source) {
        RoomgenTestAutorun.runHarness(source.m_81377_());
        source.m_288197_(() -> Component.m_237113_(
            "[roomgen:test] harness run (fake player + seeded node)"), true);
        return 1;
    }
}
