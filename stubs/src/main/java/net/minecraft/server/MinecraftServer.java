// Stand-in for Minecraft 1.20.1 net.minecraft.server.MinecraftServer (only the members the mod calls, plus a host part that ticks it).
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import java.util.concurrent.CompletableFuture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MinecraftServer implements Executor {
    private static final Logger LOGGER = LogManager.getLogger();

    private final Path worldDir;
    private final long seed;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile ResourceManager resourceManager;
    private int tickCount;
    private float averageTickTime;

    /** Host side: a server of the world in {@code worldDir}, with no level yet. The seed is the folder name's hash, as for a text seed. */
    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        this.seed = String.valueOf(worldDir.toAbsolutePath().getFileName()).hashCode();
        this.commands = new Commands(this);
    }

    // Runs on the server thread at the next tick (tickServer).
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public boolean m_6982_() {
        return true;
    }

    public Iterable<ServerLevel> m_129785_() {
        return levels.values();
    }

    public Set<ResourceKey<Level>> m_129784_() {
        return levels.keySet();
    }

    public ServerLevel m_129880_(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public Commands m_129892_() {
        return commands;
    }

    public CommandSourceStack m_129893_() {
        return new CommandSourceStack(this);
    }

    public Path m_129843_(LevelResource resource) {
        return worldDir.resolve(resource.path());
    }

    public ResourceManager m_177941_() {
        return resourceManager;
    }

    // Milliseconds, smoothed over the recent ticks.
    public float m_129903_() {
        return averageTickTime;
    }

    public int m_129921_() {
        return tickCount;
    }

    public WorldData m_129910_() {
        return () -> String.valueOf(worldDir.toAbsolutePath().getFileName());
    }

    /** Host side: adds the level {@code key} to the server and returns it. */
    public ServerLevel createLevel(ResourceKey<Level> key) {
        ServerLevel level = new ServerLevel(this, key, seed);
        levels.put(key, level);
        return level;
    }

    /** Host side: the resources (datapack files) the server serves from now on. */
    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /** Host side: the player joins: into the player list and into its level's entities. No event is posted. */
    public void addPlayer(ServerPlayer player) {
        playerList.m_11314_().add(player);
        player.m_284548_().m_7967_(player);
    }

    /** Host side: the player logs out: PlayerLoggedOutEvent is posted, then it leaves the player list and its level. */
    public void removePlayer(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        playerList.m_11314_().remove(player);
        player.m_284548_().entities().remove(player);
    }

    /**
     * Host side: one server tick: ServerTickEvent START, each level's game time, PlayerTickEvent START/END
     * for each player in the player list, the tasks given to execute before this tick, ServerTickEvent END.
     */
    public void tickServer() {
        long start = System.nanoTime();
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        for (ServerLevel level : levels.values()) {
            level.tickGameTime();
        }
        for (ServerPlayer player : new ArrayList<>(playerList.m_11314_())) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
        }
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            try {
                task.run();
            } catch (Exception e) {
                LOGGER.error("Error executing task on Server", e);
            }
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
        averageTickTime = averageTickTime * 0.8f + (System.nanoTime() - start) / 1_000_000.0f * 0.2f;
    }

    /** Host side: writes every level's saved data (DimensionDataStorage) to disk. No event is posted. */
    public void saveAll() {
        for (ServerLevel level : levels.values()) {
            level.m_8895_().save();
        }
    }

    /** Host side: the server starts as Forge's does: commands registered, datapack reload listeners run,
     *  each level loaded (LevelEvent.Load), then ServerStartedEvent. */
    public void startServer() {
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.dispatcher()));
        reloadResources();
        for (ServerLevel level : levels.values()) {
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level));
        }
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** Host side: a datapack reload: AddReloadListenerEvent, then each listener (its game part runs at the next tick). */
    public void reloadResources() {
        AddReloadListenerEvent event = new AddReloadListenerEvent();
        MinecraftForge.EVENT_BUS.post(event);
        PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
            @Override
            public <T> CompletableFuture<T> m_6769_(T value) {
                return CompletableFuture.completedFuture(value);
            }
        };
        for (PreparableReloadListener listener : event.getListeners()) {
            listener.m_5540_(barrier, resourceManager, null, null, Runnable::run, this);
        }
    }

    /** Host side: the player logs in (player list, level) and PlayerLoggedInEvent is posted. */
    public void logIn(ServerPlayer player) {
        addPlayer(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Host side: the server stops: the players still on log out, each level is saved (LevelEvent.Save, saved data), then ServerStoppedEvent. */
    public void stopServer() {
        for (ServerPlayer player : new ArrayList<>(playerList.m_11314_())) {
            removePlayer(player);
        }
        for (ServerLevel level : levels.values()) {
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Save(level));
        }
        saveAll();
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }
}
