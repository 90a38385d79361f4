/*
 * Boots the room placement engine as a Forge mod and wires it to mod and server lifecycle events.
 * The constructor registers blocks, block entities, processors and the SERVER config. The deferred
 * common setup then registers networking and profiles and builds the template cache, and it sets
 * setupComplete only if all of that succeeds. Placement work here and in the API checks that flag
 * together with ENABLED. On server start it restores saved state, may classify rooms on a
 * background thread and warms templates; each tick drives feature nodes and the placement queue
 * under one time budget, and server stop saves and then clears all static state.
 */
package com.beltelin.roomgen;

import com.beltelin.roomgen.api.BeltelinRoomgenAPI;
import com.beltelin.roomgen.compat.DimensionProfileRegistry;
import com.beltelin.roomgen.compat.PoolExitPlanner;
import com.beltelin.roomgen.compat.StartingRooms;
import com.beltelin.roomgen.config.RoomgenConfig;
import com.beltelin.roomgen.config.RoomgenConfigMigrator;
import com.beltelin.roomgen.init.ModBlocks;
import com.beltelin.roomgen.init.ModStructureProcessors;
import com.beltelin.roomgen.integration.RoomgenBridge;
import com.beltelin.roomgen.network.RoomgenNetwork;
import com.beltelin.roomgen.placement.ChunkLoadHelper;
import com.beltelin.roomgen.placement.FeatureNodeResolver;
import com.beltelin.roomgen.placement.GridClaimManager;
import com.beltelin.roomgen.placement.OnceOnlyCycle;
import com.beltelin.roomgen.placement.PlacedRoomRegistry;
import com.beltelin.roomgen.placement.PlacementFailureLog;
import com.beltelin.roomgen.placement.PlacementQueue;
import com.beltelin.roomgen.placement.RoomClassifier;
import com.beltelin.roomgen.placement.RoomPicker;
import com.beltelin.roomgen.placement.StructureLoader;
import com.beltelin.roomgen.placement.VoidFallManager;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Unit;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Java placement engine for beltelin_roomgen — runs beside KubeJS.
 */
@Mod(BeltelinRoomgen.MOD_ID)
public class BeltelinRoomgen {

    public static final String MOD_ID = "beltelin_roomgen";
    public static final Logger LOGGER = LogManager.getLogger();

    /**
     * Debug logging — off by default. Enable with JVM flag
     * {@code -Dbeltelin_roomgen.debug=true} on client or dedicated server.
     */
    public static final boolean DEBUG = Boolean.getBoolean("beltelin_roomgen.debug");

    /**
     * Registry id of the block that must already stand at the anchor; if that block is not
     * registered or not present there, the spawn bootstrap does nothing.
     */
    private static final ResourceLocation SPAWN_NODE = new ResourceLocation("kubejs", "room_node_block_spawn");
    /**
     * Fixed position where the spawn room node is expected, used both for the block check and as
     * the queue coordinates.
     */
    private static final BlockPos OVERWORLD_SPAWN_ANCHOR = new BlockPos(-1000, 48, -1000);

    /**
     * Written by the deferred setup task and read by event handlers, the API and the classifier
     * thread, so it is volatile to make the write visible everywhere. It stays false if setup
     * throws, and every placement path then returns early.
     */
    private static volatile boolean setupComplete = false;

    public static boolean isSetupComplete() {
        return setupComplete;
    }

    public BeltelinRoomgen() {
        // Runs before the SERVER config spec is registered below, so any migration happens before
        // Forge loads that config.
        RoomgenConfigMigrator.applyIfNeeded(LOGGER);

        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ModBlocks.BLOCKS.register(modBus);
        ModBlocks.BLOCK_ENTITIES.register(modBus);
        ModStructureProcessors.PROCESSORS.register(modBus);

        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, RoomgenConfig.SPEC);

        modBus.addListener(this::commonSetup);
        modBus.addListener(this::onConfigReload);

        // Registers this instance so its @SubscribeEvent methods receive game-bus events; the
        // VoidFallManager singleton is registered alongside it.
        MinecraftForge.EVENT_BUS.register(this);
        MinecraftForge.EVENT_BUS.register(VoidFallManager.INSTANCE);
    }

    private void onConfigReload(ModConfigEvent.Reloading event) {
        // Reloading fires for every mod's config, so only a reload of this spec clears the picker
        // caches.
        if (event.getConfig().getSpec() != RoomgenConfig.SPEC) {
            return;
        }
        // Apply new weights / sector placement caps without full server restart.
        RoomPicker.clearAll();
        LOGGER.info("[roomgen] config reloaded — rarity tables and sector caches cleared");
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        // Any Throwable leaves setupComplete false, which disables Java placement.
        event.enqueueWork(() -> {
            try {
                RoomgenNetwork.register();
                DimensionProfileRegistry.registerBuiltInProfiles();
                StructureLoader.rebuildCache();
                setupComplete = true;
                LOGGER.info("[roomgen] Java placement engine ready (debugMode={})",
                        RoomgenConfig.DEBUG_MODE.get());
            } catch (Throwable t) {
                setupComplete = false;
                LOGGER.error("[roomgen] setup failed — KubeJS slice placement will be used unchanged", t);
            }
        });
    }

    @SubscribeEvent
    public void onAddReloadListeners(AddReloadListenerEvent event) {
        // Does no work in the preparation stage: it chains onto the future returned by the barrier
        // and rebuilds the template cache and clears picker state on the game executor.
        event.addListener((barrier, manager, prepProfiler, reloadProfiler, background, game) ->
                barrier.m_6769_(Unit.INSTANCE).thenRunAsync(() -> {
                    StructureLoader.rebuildCache();
                    RoomPicker.clearAll();
                    LOGGER.info("[roomgen] datapack reload — template and rarity caches refreshed");
                }, game));
    }

    /** On server level load, enqueue the overworld spawn room bootstrap. */
    @SubscribeEvent
    public void onLevelLoad(LevelEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Exceptions are caught so that a bootstrap failure is logged rather than propagated
            // out of the level load event.
            try {
                bootstrapOverworldOnLevelReady(level);
            } catch (Throwable t) {
                LOGGER.error("[roomgen] overworld bootstrap failed — KubeJS placement unchanged", t);
            }
        }
    }

    private static void bootstrapOverworldOnLevelReady(ServerLevel level) {
        if (!RoomgenConfig.ENABLED.get() || !setupComplete) {
            return;
        }
        // When BOOTSTRAP_ENTRY is true, this Java bootstrap is skipped entirely.
        if (Boolean.TRUE.equals(RoomgenConfig.BOOTSTRAP_ENTRY.get())) {
            return;
        }
        if (!level.m_46472_().equals(Level.f_46428_)) {
            return;
        }

        // Queueing is submitted through execute as a separate task rather than run inside the load
        // event.
        level.m_7654_().execute(() -> {
            try {
                queueFirstSpawnRoom(level);
            } catch (Throwable t) {
                LOGGER.error("[roomgen] spawn bootstrap failed at {}", OVERWORLD_SPAWN_ANCHOR, t);
            }
        });
    }

    private static void queueFirstSpawnRoom(ServerLevel level) {
        Block spawnBlock = ForgeRegistries.BLOCKS.getValue(SPAWN_NODE);
        // Returns quietly when the spawn block is not registered or the anchor holds some other
        // block.
        if (spawnBlock == null || !level.m_8055_(OVERWORLD_SPAWN_ANCHOR).m_60713_(spawnBlock)) {
            return;
        }

        // The chunk is acquired before the block entity at the anchor is read.
        ChunkLoadHelper.acquire(level, OVERWORLD_SPAWN_ANCHOR);
        BlockEntity be = level.m_7702_(OVERWORLD_SPAWN_ANCHOR);
        if (be == null) {
            LOGGER.warn("[roomgen] spawn node block entity missing at {}", OVERWORLD_SPAWN_ANCHOR);
            return;
        }

        CompoundTag tag = be.m_187482_();
        // Uses the existing "data" compound when present, otherwise starts an empty one.
        CompoundTag data = tag.m_128441_("data") ? tag.m_128469_("data").m_6426_() : new CompoundTag();
        String room = data.m_128441_("room") ? data.m_128461_("room") : "";
        // Only a node with no room assigned is filled in: it gets the dimension's starting room
        // and spawn_slice 1, and the tag is written back and the entity marked changed so the
        // choice persists.
        if (room.isEmpty()) {
            room = StartingRooms.forDimension(level.m_46472_().m_135782_().toString());
            data.m_128359_("room", room);
            data.m_128405_("spawn_slice", 1);
            tag.m_128365_("data", data);
            be.m_142466_(tag);
            be.m_6596_();
        }

        // Stops a second bootstrap, for example on a later level load, from enqueueing a node that
        // is already pending.
        if (PlacementQueue.isNodePending(level, OVERWORLD_SPAWN_ANCHOR)) {
            return;
        }

        if (BeltelinRoomgenAPI.tryEnqueueSpawnNode(
                level,
                level.m_46472_().m_135782_().toString(),
                OVERWORLD_SPAWN_ANCHOR.m_123341_(),
                OVERWORLD_SPAWN_ANCHOR.m_123342_(),
                OVERWORLD_SPAWN_ANCHOR.m_123343_(),
                room,
                1,
                data)) {
            LOGGER.info("[roomgen] bootstrap queued first spawn room={} at {}", room, OVERWORLD_SPAWN_ANCHOR);
        }
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        if (event.getServer().m_6982_()) {
            LOGGER.info("[roomgen] dedicated server — Java placement active (requires KubeJS + pack kubejs/ on server)");
        }

        // Each startup step has its own try block, so one failing step does not stop the steps
        // after it.
        try {
            RoomgenBridge.invokeEnableFeatureNodes(event.getServer());
        } catch (Throwable t) {
            LOGGER.warn("[roomgen] failed to enable activeFeatureNodes — feature nodes may self-tick slowly", t);
        }

        try {
            PlacedRoomRegistry.INSTANCE.load(event.getServer());
            // Loaded after the placed-room registry, which it receives as an argument.
            OnceOnlyCycle.INSTANCE.load(event.getServer(), PlacedRoomRegistry.INSTANCE);
        } catch (Throwable t) {
            LOGGER.warn("[roomgen] failed to restore placed-room registry", t);
        }

        if (RoomgenConfig.ENABLED.get() && setupComplete && RoomgenConfig.AUTO_CLASSIFY_ON_START.get()) {
            // Runs as a daemon thread, so classification does not block the startup event and does
            // not keep the JVM alive at shutdown.
            Thread classifier = new Thread(
                    () -> RoomClassifier.loadAndUpdate(event.getServer(), false),
                    "roomgen-classifier"
            );
            classifier.setDaemon(true);
            classifier.start();
        }

        if (RoomgenConfig.ENABLED.get() && setupComplete) {
            // Deferred as a server task; poolroom exits are planned only for
            // "backrooms:poolrooms", and a failed warmup for one level is logged without stopping
            // the loop.
            event.getServer().execute(() -> {
                for (ServerLevel level : event.getServer().m_129785_()) {
                    if ("backrooms:poolrooms".equals(level.m_46472_().m_135782_().toString())) {
                        PoolExitPlanner.ensurePlanned(level);
                    }
                    // Template warmup runs for the overworld only.
                    if (!level.m_46472_().equals(Level.f_46428_)) {
                        continue;
                    }
                    try {
                        StructureLoader.warmupCommonRooms(level);
                    } catch (Throwable t) {
                        LOGGER.warn("[roomgen] template warmup failed for {}", level.m_46472_().m_135782_(), t);
                    }
                }
            });
        }
    }

    @SubscribeEvent
    public void onLevelSave(LevelEvent.Save event) {
        // Saves only on the save event for the Level.f_46428_ level, so both stores are written
        // once per save instead of once per loaded level.
        if (event.getLevel() instanceof ServerLevel level && level.m_46472_().equals(Level.f_46428_)) {
            PlacedRoomRegistry.INSTANCE.save(level.m_7654_());
            OnceOnlyCycle.INSTANCE.save(level.m_7654_());
        }
    }

    @SubscribeEvent
    public void onServerStopped(ServerStoppedEvent event) {
        // Must run before PlacedRoomRegistry.clearAll below; in the other order the save would
        // write an empty registry.
        PlacedRoomRegistry.INSTANCE.save(event.getServer());
        // Clears the static caches so that the next server start in the same JVM begins with no
        // leftover queue, claims or chunk tickets.
        PlacementQueue.clearAll();
        ChunkLoadHelper.releaseAll();
        GridClaimManager.clearAll();
        FeatureNodeResolver.clearAll();
        StructureLoader.invalidateAll();
        RoomPicker.clearAll();
        RoomClassifier.clearAll();
        PlacedRoomRegistry.INSTANCE.clearAll();
        PlacementFailureLog.INSTANCE.clear();
        LOGGER.info("[roomgen] cleared placement state on server stop");
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Work runs once per tick in the END phase, and only while the engine is enabled and setup
        // has completed.
        if (event.phase != TickEvent.Phase.END || !RoomgenConfig.ENABLED.get() || !setupComplete) {
            return;
        }

        long budgetStartNs = System.nanoTime();
        // The millisecond budget becomes nanoseconds, for example 5 ms gives 5,000,000 ns. The
        // start time is taken once, so all levels share one budget.
        long budgetNs = RoomgenConfig.maxTickTimeBudgetMs() * 1_000_000L;

        for (ServerLevel level : event.getServer().m_129785_()) {
            // Feature nodes tick before the budget check, so after an overrun in one level's queue
            // the next level still gets this call before the loop breaks. Levels after that are
            // skipped for the tick.
            FeatureNodeResolver.tick(level);
            if (System.nanoTime() - budgetStartNs > budgetNs) {
                break;
            }
            // Receives the shared start and budget so the queue can stop partway through.
            PlacementQueue.tick(level, budgetStartNs, budgetNs);
        }
    }
}
