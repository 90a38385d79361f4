// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.chunk.ChunkStatus (only the members the mod calls).
package net.minecraft.world.level.chunk;

public class ChunkStatus {
    /**
     * The game has a chain of earlier generation statuses; this stub has only this one.
     */
    public static final ChunkStatus f_62326_ = new ChunkStatus("full", 11);

    private final String name;
    private final int index;

    private ChunkStatus(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public boolean m_62427_(ChunkStatus other) {
        return index >= other.index;
    }

    @Override
    public String toString() {
        return name;
    }
}
