/*
 * Records, per level, the bounding boxes of placed rooms so other code can ask whether a block
 * position falls inside any of them. claimArea turns an anchor and a template size into a box
 * starting 23 blocks west and north of the anchor at the profile's bottom Y, and isPositionClaimed
 * scans that level's boxes in turn. The per-level lists are copy-on-write, so reads can run while
 * claims are added.
 */
package com.beltelin.roomgen.placement;

import com.beltelin.roomgen.RoomgenDebug;
import com.beltelin.roomgen.compat.DimensionProfile;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Tracks claimed room footprints per level.
 */
public final class GridClaimManager {
    private static final Logger LOGGER = LogManager.getLogger();

    /** Cardinal anchor delta between neighbouring room anchors. */
    public static final int GRID_STEP = 46;

    /** Max footprint edge for a standard (non-massive) room. */
    public static final int STANDARD_ROOM_SPAN = 47;

    private static final ConcurrentHashMap<Level, CopyOnWriteArrayList<BoundingBox>> CLAIMS =
            new ConcurrentHashMap<>();

    private GridClaimManager() {
    }

    /**
     * Massive means wider than 47 on X or on Z; height plays no part.
     */
    public static boolean isMassiveRoom(Vec3i size) {
        return size.m_123341_() > STANDARD_ROOM_SPAN || size.m_123343_() > STANDARD_ROOM_SPAN;
    }

    public static void claimArea(ServerLevel level, BlockPos anchor, Vec3i size, DimensionProfile profile) {
        BlockPos origin = templateOrigin(anchor, profile);
        // The top is raised to at least nodeY. Example: anchor (100, y, 200), yBottom 0, nodeY 10
        // and size 47x8x47 give corners (77, 0, 177) and (123, 10, 223).
        BoundingBox box = BoundingBox.m_162375_(
                origin,
                origin.m_7918_(size.m_123341_() - 1, Math.max(size.m_123342_() - 1, profile.nodeY() - profile.yBottom()), size.m_123343_() - 1));
        CLAIMS.computeIfAbsent(level, x -> new CopyOnWriteArrayList<>()).add(box);
        RoomgenDebug.log(LOGGER, "claimed room footprint {} size={} at anchor {}", box, size, anchor);
    }

    public static boolean isPositionClaimed(ServerLevel level, BlockPos pos) {
        List<BoundingBox> boxes = CLAIMS.get(level);
        if (boxes == null || boxes.isEmpty()) {
            return false;
        }
        for (BoundingBox box : boxes) {
            if (box.m_71051_(pos)) {
                return true;
            }
        }
        return false;
    }

    public static void clearLevel(ServerLevel level) {
        CLAIMS.remove(level);
    }

    public static void clearAll() {
        CLAIMS.clear();
    }

    private static BlockPos templateOrigin(BlockPos anchor, DimensionProfile profile) {
        // A 47-wide box then spans anchor-23 to anchor+23, and with GRID_STEP 46 neighbouring
        // standard rooms share one edge column.
        return new BlockPos(anchor.m_123341_() - 23, profile.yBottom(), anchor.m_123343_() - 23);
    }
}
