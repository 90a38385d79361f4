/*
 * Writes lodestone-compass data onto a compass stack so it points at a given position in the given
 * level. It sets the vanilla lodestone keys, adds its own marker flag and renames the stack.
 */
package com.beltelin.roomgen.compat;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/** Vanilla lodestone compass that points to the poolrooms exit. */
public final class PoolExitCompass {
    public static final String COMPASS_TAG = "beltelin_roomgen_pool_exit_compass";

    private PoolExitCompass() {
    }

    public static void tagToExit(ItemStack stack, ServerLevel poolroomsLevel, BlockPos exitPos) {
        // If either check fails, the stack is returned unchanged and no tags are written.
        if (stack.m_41619_() || !stack.m_150930_(Items.f_42522_)) {
            return;
        }
        CompoundTag tag = stack.m_41784_();
        tag.m_128379_("LodestoneTracked", true);
        // COMPASS_TAG is a boolean marker stored beside the vanilla lodestone keys, so this
        // compass can be told apart from an ordinary lodestone compass.
        tag.m_128379_(COMPASS_TAG, true);
        stack.m_41714_(Component.m_237113_("Pool Exit Compass"));

        // The target is stored as a compound of three int coordinates (X, Y, Z) under
        // LodestonePos. The dimension goes under LodestoneDimension as the level key's resource
        // location string.
        CompoundTag pos = new CompoundTag();
        pos.m_128405_("X", exitPos.m_123341_());
        pos.m_128405_("Y", exitPos.m_123342_());
        pos.m_128405_("Z", exitPos.m_123343_());
        tag.m_128365_("LodestonePos", pos);

        ResourceKey<Level> dimKey = poolroomsLevel.m_46472_();
        tag.m_128359_("LodestoneDimension", dimKey.m_135782_().toString());
    }
}
