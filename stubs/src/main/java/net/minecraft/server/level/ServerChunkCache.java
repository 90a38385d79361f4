// Stand-in for Minecraft 1.20.1 net.minecraft.server.level.ServerChunkCache (only the members the mod calls).
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * Which chunks of a level are loaded: those within the view distance of a player in the level,
 * those within a region ticket's distance of its chunk, and the forceloaded ones.
 */
public class ServerChunkCache {
    // Vanilla's default view distance, in chunks.
    static final int PLAYER_VIEW_DISTANCE = 10;

    private final ServerLevel level;
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    // Each ticket with the game time it was added (or last added again) at.
    private final Map<Ticket, Long> tickets = new HashMap<>();
    private final Set<Long> forced = new HashSet<>();

    private record Ticket(TicketType<?> type, int chunkX, int chunkZ, int distance, Object value) {
    }

    ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    // Adding an equal ticket again does not stack: it restarts the ticket's lifespan.
    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.put(new Ticket(type, pos.f_45578_, pos.f_45579_, distance, value), level.m_46467_());
    }

    public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.remove(new Ticket(type, pos.f_45578_, pos.f_45579_, distance, value));
    }

    public LevelLightEngine m_7827_() {
        return lightEngine;
    }

    /** Host side: whether the chunk is loaded (near a player, under a live ticket, or forceloaded). */
    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        if (forced.contains(chunkKey(chunkX, chunkZ))) {
            return true;
        }
        long now = level.m_46467_();
        tickets.entrySet().removeIf(e -> e.getKey().type().lifespan != 0 && now - e.getValue() > e.getKey().type().lifespan);
        for (Ticket ticket : tickets.keySet()) {
            if (Math.max(Math.abs(ticket.chunkX() - chunkX), Math.abs(ticket.chunkZ() - chunkZ)) <= ticket.distance()) {
                return true;
            }
        }
        for (ServerPlayer player : level.m_6907_()) {
            int px = (int) Math.floor(player.m_20185_()) >> 4;
            int pz = (int) Math.floor(player.m_20189_()) >> 4;
            if (Math.max(Math.abs(px - chunkX), Math.abs(pz - chunkZ)) <= PLAYER_VIEW_DISTANCE) {
                return true;
            }
        }
        return false;
    }

    /** Host side: the forceloaded chunks, each as x in the low and z in the high 32 bits (ChunkPos.asLong). */
    public Set<Long> forcedChunks() {
        return forced;
    }

    private static long chunkKey(int chunkX, int chunkZ) {
        return (chunkX & 0xFFFFFFFFL) | (chunkZ & 0xFFFFFFFFL) << 32;
    }
}
