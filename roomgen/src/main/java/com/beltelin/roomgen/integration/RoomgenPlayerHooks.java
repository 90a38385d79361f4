/*
 * Reacts to three server-side player events. On login it queues a task on the player's server that
 * acquires chunks at a fixed entry node in the overworld. Only on the first join, it may also
 * teleport the player to the entry, and a boolean in the player's persisted data records that the
 * first join has been handled. On item pickup, and on arrival in a new dimension, inside
 * backrooms:poolrooms it plans exits first, then looks up the exit nearest the player and tags
 * matching item stacks with it.
 */
package com.beltelin.roomgen.integration;

import com.beltelin.roomgen.compat.DimensionProfile;
import com.beltelin.roomgen.compat.DimensionProfileRegistry;
import com.beltelin.roomgen.compat.PoolExitCompass;
import com.beltelin.roomgen.compat.PoolExitPlanner;
import com.beltelin.roomgen.compat.PoolroomsGenState;
import com.beltelin.roomgen.config.RoomgenConfig;
import com.beltelin.roomgen.placement.ChunkLoadHelper;
import com.beltelin.roomgen.test.RoomgenFakePlayer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Login/join hooks that depend on the live level and player (server chunk loading, join teleport,
 * compass loot tagging).
 */
@Mod.EventBusSubscriber(modid = "beltelin_roomgen", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RoomgenPlayerHooks {
    /**
     * Computed once when the class loads, so every login acquires chunks at this same position.
     */
    private static final BlockPos ENTRY_NODE = RoomgenFakePlayer.defaultNodeBlockPos();

    private RoomgenPlayerHooks() {
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // The body runs later as a task on the player's server rather than inside the login event,
        // so everything below happens after the handler has returned.
        player.m_20194_().execute(() -> {
            ServerLevel overworld = player.m_20194_().m_129783_();
            ChunkLoadHelper.acquire(overworld, ENTRY_NODE);
            CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
            // A player never seen before has no flag, so a missing key counts as a first join.
            boolean firstJoin = !persisted.m_128471_("beltelin_roomgen_entry_done");
            // Teleporting needs all three conditions: a first join, the config switch on, and the
            // player being far from the entry. A nearby player only gets the flag set below.
            if (firstJoin && RoomgenConfig.TELEPORT_TO_ENTRY_ON_JOIN.get()
                    && EntryTeleport.isFarFromEntry(player)) {
                // The flag is written before the teleport, so this branch cannot run a second time
                // for the same player.
                persisted.m_128379_("beltelin_roomgen_entry_done", true);
                player.getPersistentData().m_128365_("PlayerPersisted", persisted);
                EntryTeleport.teleport(player, "first join");
                player.m_213846_(Component.m_237113_(
                        "[roomgen] Teleported to backrooms entry."));
                // Returning here skips the block below, which would only set the same flag again.
                return;
            }
            // Every first join is marked even without a teleport, so switching the config on later
            // does not teleport players who have already joined.
            if (firstJoin) {
                persisted.m_128379_("beltelin_roomgen_entry_done", true);
                player.getPersistentData().m_128365_("PlayerPersisted", persisted);
            }
        });
    }

    @SubscribeEvent
    public static void onItemPickup(EntityItemPickupEvent event) {
        if (!RoomgenConfig.POOL_EXIT_COMPASS_LOOT.get()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ServerLevel level = player.m_284548_();
        // Compares the dimension's full identifier string, so no other dimension reaches the
        // planning step.
        if (!"backrooms:poolrooms".equals(level.m_46472_().m_135782_().toString())) {
            return;
        }
        // Planning runs first so the generation state queried below has exits to choose from.
        PoolExitPlanner.ensurePlanned(level);
        // When no profile is registered for this dimension, the bottom Y falls back to 48.
        int yBottom = DimensionProfileRegistry
                .get(level.m_46472_().m_135782_())
                .map(DimensionProfile::yBottom)
                .orElse(48);
        BlockPos exit = PoolroomsGenState.get(level)
                .nearestCompassTarget(player.m_20183_(), yBottom);
        // With no target near the player, the picked-up item is left untagged.
        if (exit == null) {
            return;
        }
        ItemStack stack = event.getItem().m_32055_();
        // Only stacks of this one item type are tagged, yet the planning and lookup above still
        // run for every pickup in this dimension.
        if (!stack.m_150930_(Items.f_42522_)) {
            return;
        }
        PoolExitCompass.tagToExit(stack, level, exit);
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!RoomgenConfig.POOL_EXIT_COMPASS_LOOT.get()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ServerLevel level = player.m_284548_();
        if (!"backrooms:poolrooms".equals(level.m_46472_().m_135782_().toString())) {
            return;
        }
        PoolExitPlanner.ensurePlanned(level);
        int yBottom = DimensionProfileRegistry
                .get(level.m_46472_().m_135782_())
                .map(DimensionProfile::yBottom)
                .orElse(48);
        BlockPos target = PoolroomsGenState.get(level)
                .nearestCompassTarget(player.m_20183_(), yBottom);
        if (target == null) {
            return;
        }
        // Every matching stack in this inventory list points to the same target, the one nearest
        // the player's position on arrival.
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(Items.f_42522_)) {
                PoolExitCompass.tagToExit(stack, level, target);
            }
        }
    }
}
