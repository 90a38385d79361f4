// Stand-in for Minecraft 1.20.1 net.minecraft.commands.CommandSourceStack (only the members the mod calls).
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Who runs a command: the server console (permission 4) or a player; replies go to the console log or the player. */
public class CommandSourceStack {
    private static final Logger LOGGER = LogManager.getLogger();

    private final MinecraftServer server;
    private final ServerPlayer player;
    private final ServerLevel level;
    private final int permissionLevel;

    /** Host side: the server console, in the overworld. */
    public CommandSourceStack(MinecraftServer server) {
        this(server, null, null, 4);
    }

    /** Host side: a player, in the player's level, with the given permission level (0-4; 2 and up is an op). */
    public CommandSourceStack(ServerPlayer player, int permissionLevel) {
        this(player.m_20194_(), player, null, permissionLevel);
    }

    private CommandSourceStack(MinecraftServer server, ServerPlayer player, ServerLevel level, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.level = level;
        this.permissionLevel = permissionLevel;
    }

    // The same source run in another level (execute in).
    CommandSourceStack inLevel(ServerLevel level) {
        return new CommandSourceStack(server, player, level, permissionLevel);
    }

    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        reply(message.get());
    }

    public void m_81352_(Component message) {
        reply(message);
    }

    private void reply(Component message) {
        if (player != null) {
            player.m_213846_(message);
        } else {
            LOGGER.info(message.getString());
        }
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }

    public MinecraftServer m_81377_() {
        return server;
    }

    public ServerLevel m_81372_() {
        if (level != null) {
            return level;
        }
        return player != null ? player.m_284548_() : server.m_129783_();
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    public String m_81368_() {
        return player != null ? player.m_7755_().getString() : "Server";
    }
}
