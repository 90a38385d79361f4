/*
 * Registers a client-side command tree whose branches call set with a fixed disabled flag, while
 * the bare form flips the flag currently held by VoidFogHandler; set stores the flag there and
 * reports the new state to the command source.
 */
package com.beltelin.roomgen.client;

import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "beltelin_roomgen", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class VoidFogCommands {

    private VoidFogCommands() {}

    @SubscribeEvent
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        // The off branch passes true because the flag means disabled; the bare form reads the flag
        // at run time, so each call toggles it.
        event.getDispatcher().register(
            Commands.m_82127_("voidfog")
                .then(Commands.m_82127_("off").executes(ctx -> set(ctx, true)))
                .then(Commands.m_82127_("on").executes(ctx -> set(ctx, false)))
                .executes(ctx -> set(ctx, !VoidFogHandler.isDisabled()))
        );
    }

    private static int set(CommandContext<CommandSourceStack> ctx, boolean disabled) {
        VoidFogHandler.setDisabled(disabled);
        ctx.getSource().m_288197_(() ->
            Component.m_237113_("Void fog " + (disabled ? "disabled" : "enabled") + " (client only)"), false);
        // Returns 1 as the success count for every branch.
        return 1;
    }
}
