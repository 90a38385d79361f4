/*
 * Keeps one process-wide table from dimension id to DimensionProfile, filled by
 * registerBuiltInProfiles and by callers that register their own dimensions. Registering a profile
 * for an id that is already present replaces the earlier profile. Lookups by string trim and parse
 * the id first. When the id is null, malformed or unregistered, they return an empty Optional and
 * log through RoomgenDebug instead of throwing.
 */
package com.beltelin.roomgen.compat;

import com.beltelin.roomgen.RoomgenDebug;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dimension ids → {@link DimensionProfile}. Register datapack or mod dimensions here.
 */
public final class DimensionProfileRegistry {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * ConcurrentHashMap lets registration and lookup run from different threads without extra
     * locking. Keys are parsed ids, so "minecraft:overworld" and its trimmed string form reach the
     * same entry.
     */
    private static final Map<ResourceLocation, DimensionProfile> PROFILES = new ConcurrentHashMap<>();

    private DimensionProfileRegistry() {
    }

    /**
     * Node Y is 48 for the overworld and poolrooms and 72 for room_forge. Only room_forge turns on
     * room-forge rules, and none of the three needs cutout.
     */
    public static void registerBuiltInProfiles() {
        register(DimensionProfile.of("minecraft:overworld", false, 48, false));
        register(DimensionProfile.of("backrooms:poolrooms", false, 48, false));
        register(DimensionProfile.of("backrooms:room_forge", false, 72, true));
    }

    public static void register(DimensionProfile profile) {
        PROFILES.put(profile.dimensionId(), profile);
        RoomgenDebug.log(LOGGER, "registered dimension profile {}", profile.dimensionId());
    }

    public static void register(String dimensionId, boolean needsCutout, int nodeY, boolean hasRoomForgeRules) {
        register(DimensionProfile.of(dimensionId, needsCutout, nodeY, hasRoomForgeRules));
    }

    public static Optional<DimensionProfile> get(ResourceLocation dimensionId) {
        return Optional.ofNullable(PROFILES.get(dimensionId));
    }

    /**
     * Unlike the ResourceLocation overload, this one tolerates null and surrounding whitespace.
     * Example: " backrooms:poolrooms " is trimmed, parsed and found.
     */
    public static Optional<DimensionProfile> get(String dimensionId) {
        if (dimensionId == null) {
            return Optional.empty();
        }
        String normalized = dimensionId.trim();
        ResourceLocation id = parseId(normalized);
        if (id == null) {
            RoomgenDebug.log(LOGGER, "invalid dimension id '{}'", dimensionId);
            return Optional.empty();
        }
        Optional<DimensionProfile> profile = get(id);
        if (profile.isEmpty()) {
            RoomgenDebug.log(LOGGER, "no profile for dimension '{}'", normalized);
        }
        return profile;
    }

    /**
     * Unlike DimensionProfile.of, this returns null on a malformed id instead of throwing, which
     * lets the string lookup turn bad input into an empty result.
     */
    private static ResourceLocation parseId(String dimensionId) {
        try {
            return new ResourceLocation(dimensionId);
        } catch (Exception e) {
            return null;
        }
    }
}
