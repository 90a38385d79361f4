// Stand-in for Minecraft 1.20.1 net.minecraft.server.level.ServerLevel (only the members the mod calls).
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final long seed;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage;
    private final List<Entity> entities = new ArrayList<>();
    private StructureTemplateManager structureManager;
    private ResourceManager structureResources;

    /**
     * Host side: a dimension of {@code server}; its saved data lives in {@code <world>/data} for the
     * overworld and in {@code <world>/dimensions/<namespace>/<path>/data} for the others.
     */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(dimension, seed);
        this.server = server;
        this.seed = seed;
        Path root = server.m_129843_(LevelResource.f_78182_);
        Path folder = dimension.equals(Level.f_46428_) ? root
            : root.resolve("dimensions").resolve(dimension.m_135782_().m_135827_()).resolve(dimension.m_135782_().m_135815_());
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"));
    }

    public MinecraftServer m_7654_() {
        return server;
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    public long m_7328_() {
        return seed;
    }

    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    // Templates come from the server's current resource manager; a new one (a reload) starts a fresh cache.
    public StructureTemplateManager m_215082_() {
        ResourceManager resources = server.m_177941_();
        if (structureManager == null || structureResources != resources) {
            structureManager = new StructureTemplateManager(resources);
            structureResources = resources;
        }
        return structureManager;
    }

    public boolean m_7967_(Entity entity) {
        for (Entity present : entities) {
            if (present.m_20148_().equals(entity.m_20148_())) {
                return false;
            }
        }
        return entities.add(entity);
    }

    @Override
    public boolean m_7232_(int chunkX, int chunkZ) {
        return chunkSource.isChunkLoaded(chunkX, chunkZ);
    }

    /** Host side: the entities in this level (players, fake players, items), in the order they were added. */
    public List<Entity> entities() {
        return entities;
    }
}
