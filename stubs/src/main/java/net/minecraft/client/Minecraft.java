// Stand-in for Minecraft 1.20.1 net.minecraft.client.Minecraft (only the members the mod calls).
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;

/** The client: the host sets the instance and fills in the player, level, integrated server and frame rate. */
public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public final Options f_91066_ = new Options();
    public final Font f_91062_ = new Font();
    private IntegratedServer singleplayerServer;
    private int fps;

    /** Host side: a client with no player, level or server yet. */
    public Minecraft() {
    }

    /** Host side. */
    public static void setInstance(Minecraft minecraft) {
        instance = minecraft;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    // Null when playing on a remote server.
    public IntegratedServer m_91092_() {
        return singleplayerServer;
    }

    public int m_260875_() {
        return fps;
    }

    /** Host side: the integrated server of a single-player game, or null for a remote server. */
    public void setSingleplayerServer(IntegratedServer server) {
        this.singleplayerServer = server;
    }

    /** Host side: the frames per second the client reports. */
    public void setFps(int fps) {
        this.fps = fps;
    }
}
