/*
 * Static room-forge placement predicates: skipping the room named "nothing", and deciding from a
 * profile's room-forge flag whether the slice5 ceiling template applies.
 */
package com.beltelin.roomgen.compat;

import net.minecraft.resources.ResourceLocation;

/**
 * Room-forge-specific placement rules.
 */
public final class RoomForgeRules {
    public static final String NOTHING_ROOM = "nothing";
    public static final ResourceLocation SLICE5_CEILING = new ResourceLocation(
            "backrooms",
            "slice5/high_metal_ceiling_grid"
    );

    private RoomForgeRules() {
    }

    /**
     * A null name returns false, because equals is called on the constant.
     */
    public static boolean shouldSkipPlacement(String roomName) {
        return NOTHING_ROOM.equals(roomName);
    }

    public static boolean needsSlice5Ceiling(DimensionProfile profile) {
        return profile.hasRoomForgeRules();
    }
}
