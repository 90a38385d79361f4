// Stand-in for Minecraft 1.20.1 net.minecraft.client.multiplayer.ClientLevel (the level the client shows).
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    /** Host side: the client's view of the dimension {@code dimension}. */
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, 0L);
    }
}
