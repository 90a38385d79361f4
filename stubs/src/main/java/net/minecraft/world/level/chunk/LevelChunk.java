// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.chunk.LevelChunk (only the members the mod calls).
package net.minecraft.world.level.chunk;

/** A chunk handed out by Level.getChunk, always fully generated. */
public class LevelChunk {
    public ChunkStatus m_6415_() {
        return ChunkStatus.f_62326_;
    }
}
