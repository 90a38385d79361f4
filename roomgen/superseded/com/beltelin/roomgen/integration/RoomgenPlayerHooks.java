/*
 * Handles player login on the Forge bus. For server players it queues a task that keeps the entry
 * node's chunk held in the overworld and performs a first-join check. That check may teleport the
 * player to the entry. A boolean flag stored in the player's PlayerPersisted compound records that
 * the check has run, so later logins never teleport.
 */
package com.beltelin.roomgen.integration;

import com.beltelin.roomgen.config.RoomgenConfig;
import com.beltelin.roomgen.placement.ChunkLoadHelper;
import com.beltelin.roomgen.test.RoomgenFakePlayer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * On player login, keeps the entry node's chunk loaded and handles the first-join entry teleport.
 */
@Mod.EventBusSubscriber(modid = "beltelin_roomgen", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RoomgenPlayerHooks
{
    /**
     * Computed once at class load from RoomgenFakePlayer's default node. Every login acquires this
     * same position.
     */
    private static final BlockPos ENTRY_NODE = RoomgenFakePlayer.defaultNodeBlockPos();

    private RoomgenPlayerHooks() {}

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event)
    {
        // Only server-side player entities are handled; anything else returns immediately.
        if (!(event.getEntity() instanceof ServerPlayer player))
        {
            return;
        }

        // The work is submitted through execute as a task rather than running inline in the event
        // handler.
        player.m_20194_().execute(() -> {
            ServerLevel overworld = player.m_20194_().m_129783_();
            // Called on every login, including repeat logins of the same player, not only the
            // first.
            ChunkLoadHelper.acquire(overworld, ENTRY_NODE);

            CompoundTag persisted = player.getPersistentData()
                    .m_128469_("PlayerPersisted");
            // A missing flag counts as not done, so a player with no stored compound is treated as
            // joining for the first time.
            boolean firstJoin = !persisted.m_128471_("beltelin_roomgen_entry_done");

            // Teleporting needs all three conditions: first join, the config option, and the
            // player being far from the entry. The flag is written back before the teleport
            // happens.
            if (firstJoin && RoomgenConfig.TELEPORT_TO_ENTRY_ON_JOIN.get()
                    && EntryTeleport.isFarFromEntry(player))
            {
                persisted.m_128379_("beltelin_roomgen_entry_done", true);
                player.getPersistentData().m_128365_("PlayerPersisted", persisted);
                EntryTeleport.teleport(player, "first join");
                player.m_213846_(Component.m_237113_("[roomgen] Teleported to backrooms entry."));
                return;
            }

            // Players who were not teleported on their first join, because the option was off or
            // they were already near the entry, are still marked done. Enabling the option later
            // therefore never moves them.
            if (firstJoin)
            {
                persisted.m_128379_("beltelin_roomgen_entry_done", true);
                player.getPersistentData().m_128365_("PlayerPersisted", persisted);
            }
        });
    }
}
