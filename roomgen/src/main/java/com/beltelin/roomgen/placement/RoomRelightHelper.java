/*
 * Runs one batch of light updates over a placed room's box, only when the config defers relighting
 * until a room is complete. The box starts 23 blocks back from the anchor on X and Z and roomSize
 * below it on Y, clamped with Math.max against level.m_141937_(), and spans roomSize from there.
 * Light work is queued at two opposite corners of the box, then the engine is called at four
 * bottom corners and at the center.
 */
package com.beltelin.roomgen.placement;

import com.beltelin.roomgen.config.RoomgenConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * Relights a finished room's bounding box once when
 * {@link RoomgenConfig#deferRelightUntilRoomComplete()} is enabled.
 */
public final class RoomRelightHelper {

    private RoomRelightHelper() {}

    public static void relightRoomIfDeferred(ServerLevel level, BlockPos anchor, Vec3i roomSize) {
        if (!RoomgenConfig.deferRelightUntilRoomComplete()) {
            return;
        }

        // Example: an anchor Y of 40 with a room height of 12 gives a bottom of 28, unless the
        // level value is higher.
        int yBottom = anchor.m_123342_() - roomSize.m_123342_();
        BlockPos origin = new BlockPos(
            anchor.m_123341_() - 23,
            Math.max(level.m_141937_(), yBottom),
            anchor.m_123343_() - 23);

        int minX = origin.m_123341_();
        int minY = origin.m_123342_();
        int minZ = origin.m_123343_();
        int maxX = minX + roomSize.m_123341_();
        int maxY = minY + roomSize.m_123342_();
        int maxZ = minZ + roomSize.m_123343_();

        LevelLightEngine lightEngine = level.m_7726_().m_7827_();
        for (LightLayer layer : new LightLayer[] {LightLayer.BLOCK, LightLayer.SKY}) {
            // Queue light work at both corners of the room box.
            lightEngine.m_75834_(BlockPos.m_274561_(minX, minY, minZ), true);
            lightEngine.m_75834_(BlockPos.m_274561_(maxX, maxY, maxZ), true);
        }

        BlockPos[] samples = new BlockPos[] {
            new BlockPos(minX, minY, minZ),
            new BlockPos(maxX, minY, minZ),
            new BlockPos(minX, minY, maxZ),
            new BlockPos(maxX, minY, maxZ),
            new BlockPos((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2),
        };
        for (BlockPos pos : samples) {
            level.m_7726_().m_7827_().m_7174_(pos);
        }
    }
}
