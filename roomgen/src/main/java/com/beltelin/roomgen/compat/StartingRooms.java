/*
 * Maps a dimension id string to its starting room name by exact match. A null id and every
 * unlisted id, including ids with extra spaces, get "base_room".
 */
package com.beltelin.roomgen.compat;

/**
 * Starting room name by dimension.
 */
public final class StartingRooms {
    private StartingRooms() {
    }

    public static String forDimension(String dimensionId) {
        if (dimensionId == null) {
            return "base_room";
        }
        return switch (dimensionId) {
            case "minecraft:overworld" -> "base_room";
            case "backrooms:poolrooms" -> "starting_pool";
            case "backrooms:room_forge" -> "room_forge_starting1";
            default -> "base_room";
        };
    }
}
