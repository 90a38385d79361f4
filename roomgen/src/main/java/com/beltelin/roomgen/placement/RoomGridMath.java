/*
 * Maps block coordinates onto the room grid and gives each grid node a sector. getWorldCenter
 * supplies a dimension's grid origin, and getNodeA snaps one axis to a node around that origin.
 * getSector picks a sector from a node's distance to the origin in the overworld, or a fixed value
 * in two other dimensions, and hasPanelCutout flags sectors 3 to 6.
 */
package com.beltelin.roomgen.placement;

import net.minecraft.resources.ResourceLocation;

/** Grid math for room node positions and sectors. */
public final class RoomGridMath {

    private static final ResourceLocation OVERWORLD = new ResourceLocation("minecraft", "overworld");
    private static final ResourceLocation POOLROOMS = new ResourceLocation("backrooms", "poolrooms");
    private static final ResourceLocation ROOM_FORGE = new ResourceLocation("backrooms", "room_forge");

    /** Overworld distance thresholds, checked from farthest to nearest. */
    private static final double[] OVERWORLD_DISTANCE_POINTS = {
        1800, 1600, 1449, 1403, 1357, 1311, 1100, 1000, 713, 667, 621, 575, 250, 100
    };

    /**
     * Parallel to OVERWORLD_DISTANCE_POINTS: entry i is the sector for a distance above threshold
     * i, and both arrays hold 14 entries.
     */
    private static final int[] OVERWORLD_SECTORS = {
        2, 5, 2, 3, 6, 3, 2, 4, 2, 3, 6, 3, 2, 1
    };

    private RoomGridMath() {}

    public static int getWorldCenter(String dimensionId) {
        return OVERWORLD.toString().equals(dimensionId) ? -1000 : 0;
    }

    public static int getNodeA(int posA, int centerA) {
        // Counts 23-block parcels from the center and pairs them, so offsets 0-22 stay on the
        // center, 23-68 give one grid step and 69-114 give two. Example: an offset of 46 is 2
        // parcels, which is even and drops to 1, and ceil(0.5) gives 1 step.
        int parcelDistA = (int) Math.floor(Math.abs(posA - centerA) / 23.0);
        if (parcelDistA > 0 && parcelDistA % 2 == 0) {
            parcelDistA--;
        }
        parcelDistA = (int) Math.ceil(parcelDistA / 2.0);

        if (posA > centerA) {
            return centerA + (parcelDistA * GridClaimManager.GRID_STEP);
        }
        if (posA < centerA) {
            return centerA - (parcelDistA * GridClaimManager.GRID_STEP);
        }
        return centerA;
    }

    /**
     * Sector of a node position; in the overworld it depends on the distance from the world center.
     */
    public static int getSector(int nodeX, int nodeZ, int centerX, int centerZ, String dimensionId) {
        if (OVERWORLD.toString().equals(dimensionId)) {
            double distance = Math.sqrt(
                Math.pow(centerZ - nodeZ, 2) + Math.pow(centerX - nodeX, 2));
            // The first threshold exceeded wins. Example: a distance of 1500 passes 1449 and gives
            // sector 2, and a distance of 100 or less gives 0.
            for (int i = 0; i < OVERWORLD_DISTANCE_POINTS.length; i++) {
                if (distance > OVERWORLD_DISTANCE_POINTS[i]) {
                    return OVERWORLD_SECTORS[i];
                }
            }
            return 0;
        }
        if (POOLROOMS.toString().equals(dimensionId)) {
            return 7;
        }
        if (ROOM_FORGE.toString().equals(dimensionId)) {
            return 8;
        }
        return 0;
    }

    public static boolean hasPanelCutout(int sector) {
        return sector == 3 || sector == 4 || sector == 5 || sector == 6;
    }
}
