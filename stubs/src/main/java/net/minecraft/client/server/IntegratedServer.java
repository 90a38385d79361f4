// Stand-in for Minecraft 1.20.1 net.minecraft.client.server.IntegratedServer (the server of a single-player game).
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    /** Host side: the single-player server of the world in {@code worldDir}. */
    public IntegratedServer(Path worldDir) {
        super(worldDir);
    }

    @Override
    public boolean m_6982_() {
        return false;
    }
}
