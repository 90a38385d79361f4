// Stand-in for Minecraft 1.20.1 net.minecraft.client.player.LocalPlayer (only the members the mod calls).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public ClientPacketListener f_108617_;

    /** Host side: the client's player in {@code level}, connected through {@code connection} (null when not connected). */
    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.f_108617_ = connection;
    }
}
