package com.beltelin.roomgen.placement;

import com.beltelin.roomgen.config.RoomgenConfig;

/** Block-update flags for server-side placement. */
public final class PlacementFlags {

    private PlacementFlags() {}

    /** Client update (2) plus known shape (16). Adds 32 when suppressNeighborUpdates=true. */
    public static int blockFlags() {
        // With suppressNeighborUpdates on, the result is 18 | 32 = 50.
        int flags = 18;
        if (RoomgenConfig.suppressNeighborUpdates()) {
            flags |= 0x20;
        }
        return flags;
    }
}
