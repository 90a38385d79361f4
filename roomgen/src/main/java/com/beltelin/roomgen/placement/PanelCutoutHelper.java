/*
 * Clears liminalstone-tagged blocks to air on the four walls of a room footprint centred on an
 * anchor. applyIfNeeded decides whether a cutout is wanted, sets the footprint's low corner from
 * the anchor and the profile's bottom Y, and passes each wall as an inclusive box to
 * clearLiminalstoneBox. That method tests every block in the box and replaces only the tagged
 * ones.
 */
package com.beltelin.roomgen.placement;

import com.beltelin.roomgen.compat.DimensionProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Clears blocks tagged {@code kubejs:liminalstone} to air on the four wall faces (-X, -Z, +X, +Z)
 * of the 46×46 room footprint centred on the anchor.
 */
public final class PanelCutoutHelper {

    private static final TagKey<Block> LIMINALSTONE_TAG =
            TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("kubejs", "liminalstone"));

    private PanelCutoutHelper() {}

    public static void applyIfNeeded(
            ServerLevel level,
            BlockPos anchor,
            DimensionProfile profile,
            boolean panelCutout) {
        // Returns early only when the profile needs no cutout and resolvePanelCutout reports none
        // either; either one alone is enough to go ahead.
        if (!profile.needsCutout() && !BatchRoomPlacer.resolvePanelCutout(level, anchor, panelCutout)) {
            return;
        }
        // The low corner sits 23 blocks toward -X and -Z. With anchor X=100, the walls land at
        // X=77 and X=77+46=123, which is 47 columns inclusive.
        BlockPos origin = new BlockPos(anchor.m_123341_() - 23, profile.yBottom(), anchor.m_123343_() - 23);
        int flags = PlacementFlags.blockFlags();

        // Y offsets 1..45 leave the bottom layer alone. The four boxes share their corner columns,
        // and a later pass finds those blocks already cleared.
        clearLiminalstoneBox(level, origin.m_7918_(0, 1, 0), origin.m_7918_(0, 45, 46), flags);
        clearLiminalstoneBox(level, origin.m_7918_(0, 1, 0), origin.m_7918_(46, 45, 0), flags);
        clearLiminalstoneBox(level, origin.m_7918_(46, 1, 0), origin.m_7918_(46, 45, 46), flags);
        clearLiminalstoneBox(level, origin.m_7918_(0, 1, 46), origin.m_7918_(46, 45, 46), flags);
    }

    private static void clearLiminalstoneBox(ServerLevel level, BlockPos from, BlockPos to, int flags) {
        int minX = Math.min(from.m_123341_(), to.m_123341_());
        int minY = Math.min(from.m_123342_(), to.m_123342_());
        int minZ = Math.min(from.m_123343_(), to.m_123343_());
        int maxX = Math.max(from.m_123341_(), to.m_123341_());
        int maxY = Math.max(from.m_123342_(), to.m_123342_());
        int maxZ = Math.max(from.m_123343_(), to.m_123343_());

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (level.m_8055_(pos).m_204336_(LIMINALSTONE_TAG)) {
                        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), flags);
                    }
                }
            }
        }
    }
}
