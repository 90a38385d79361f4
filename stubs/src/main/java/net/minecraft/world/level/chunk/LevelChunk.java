// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.chunk.LevelChunk (only the members the mod calls).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** A chunk handed out by Level.getChunk: a view of the level's blocks in one column, fully generated. */
public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;

    /** Host side. */
    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public ChunkStatus m_6415_() {
        return ChunkStatus.f_62326_;
    }

    /** Host side. */
    public ChunkPos pos() {
        return pos;
    }

    /** Host side. */
    public Level level() {
        return level;
    }
}
