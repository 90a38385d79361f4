// Stand-in for Minecraft 1.20.1 net.minecraft.server.level.ServerPlayer (only the members the mod calls).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    private final List<Component> receivedMessages = new ArrayList<>();

    /** Host side: a player in {@code level} at 0, 0, 0 (not yet in the level or the player list). */
    public ServerPlayer(ServerLevel level, GameProfile profile) {
        super(level, profile);
    }

    // To another level: the player leaves the old level's entities for the new one's, and Forge's
    // PlayerChangedDimensionEvent is posted.
    public void m_8999_(ServerLevel target, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = m_284548_();
        if (target != from) {
            boolean wasInLevel = from.entities().remove(this);
            level = target;
            if (wasInLevel) {
                target.entities().add(this);
            }
        }
        m_6034_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
        if (target != from) {
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.m_46472_(), target.m_46472_()));
        }
    }

    // The mod passes no relative components, so every coordinate is absolute.
    public boolean m_264318_(ServerLevel target, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        m_8999_(target, x, y, z, yRot, xRot);
        return true;
    }

    public void m_213846_(Component message) {
        receivedMessages.add(message);
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) level;
    }

    /** Host side: every system message and command reply sent to this player, in order. */
    public List<Component> receivedMessages() {
        return receivedMessages;
    }
}
