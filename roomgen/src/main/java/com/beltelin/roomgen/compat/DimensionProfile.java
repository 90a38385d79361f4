/*
 * Immutable settings for one dimension: its parsed id, cutout flag, node Y level, room-forge flag,
 * and a bottom Y that is derived from the id rather than passed in.
 */
package com.beltelin.roomgen.compat;

import net.minecraft.resources.ResourceLocation;

public record DimensionProfile(
        ResourceLocation dimensionId,
        boolean needsCutout,
        int nodeY,
        boolean hasRoomForgeRules,
        int yBottom
) {
    /**
     * Throws IllegalArgumentException, wrapping the parse error, for a malformed id. yBottom is
     * filled from yBottomFor, which returns 0 for every id.
     */
    public static DimensionProfile of(String dimensionId, boolean needsCutout, int nodeY, boolean hasRoomForgeRules) {
        ResourceLocation id = parseId(dimensionId);
        if (id == null) {
            throw new IllegalArgumentException("Invalid dimension id: " + dimensionId);
        }
        return new DimensionProfile(id, needsCutout, nodeY, hasRoomForgeRules, yBottomFor(id));
    }

    public static int yBottomFor(ResourceLocation dimensionId) {
        return 0;
    }

    private static ResourceLocation parseId(String dimensionId) {
        try {
            return new ResourceLocation(dimensionId);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid dimension id: " + dimensionId, e);
        }
    }
}
