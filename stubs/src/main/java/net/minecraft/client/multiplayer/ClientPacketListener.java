// Stand-in for Minecraft 1.20.1 net.minecraft.client.multiplayer.ClientPacketListener (the mod only checks it for null).
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
    /** Host side: the client's connection to a server. */
    public ClientPacketListener() {
    }
}
