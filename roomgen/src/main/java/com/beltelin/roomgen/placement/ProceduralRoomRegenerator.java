package com.beltelin.roomgen.placement;

import com.beltelin.roomgen.config.RoomgenConfig;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Regenerates slice templates for procedural room names.
 *
 * <p>Procedural room name encoding:
 * <ul>
 *   <li>{@code vast_<type>_<seed>_<baseRoomName>} — vast room slice templates</li>
 * </ul>
 */
public final class ProceduralRoomRegenerator {

    private static final Logger LOGGER = LogManager.getLogger();

    private ProceduralRoomRegenerator() {}

    /**
     * Makes sure the slice templates for {@code roomName} exist, regenerating them if needed.
     *
     * @return {@code true} if the slice1 template is cached afterwards
     */
    public static boolean ensure(ServerLevel level, String roomName) {
        if (!roomName.startsWith("vast_")) return false;

        // Fast path: all needed templates already cached, nothing to do
        if (vastTemplatesComplete(roomName)) return true;

        // Generation errors are logged and reported as false, so callers see the same result as
        // for a malformed name.
        try {
            if (!regenerateVast(level, roomName)) return false;
        } catch (Exception e) {
            LOGGER.warn("[roomgen] procedural regeneration failed for {}: {}", roomName, e.getMessage());
            return false;
        }
        // Success is judged by slice1 alone, although the fast path requires every slice.
        return StructureLoader.isCached(sliceId(1, roomName));
    }

    // ── Vast regen ───────────────────────────────────────────────────────────

    /**
     * Returns true if every slice template needed for this vast room is already cached:
     * base slices 1-4, slice5..slice{@code 4+extra} when stacking up, and the subfloors
     * when stacking down.
     */
    private static boolean vastTemplatesComplete(String roomName) {
        VastParse parsed = parseVast(roomName);
        if (parsed == null) return false;
        int extra = RoomgenConfig.VAST_EXTRA_SLICES.get();

        // Base slices (1-4) must all be cached for this room name.
        if (!StructureLoader.allSlicesCached(roomName, 4)) return false;

        // COLUMNS and WALKWAY stack upward like UP. BOTH must satisfy both the up and down checks.
        boolean goUp = parsed.type == VastRoomGenerator.VastType.UP
                || parsed.type == VastRoomGenerator.VastType.COLUMNS
                || parsed.type == VastRoomGenerator.VastType.WALKWAY
                || parsed.type == VastRoomGenerator.VastType.BOTH;
        boolean goDown = parsed.type == VastRoomGenerator.VastType.DOWN
                || parsed.type == VastRoomGenerator.VastType.BOTH;

        // Up-stacking uses the per-vast <name> keys (slice5..slice<4+extra>).
        if (goUp) {
            // With extra = 3 this checks slice5..slice7. With extra <= 0 the loop never runs.
            for (int s = 4 + 1; s <= 4 + extra; s++) {
                if (!StructureLoader.isCached(sliceId(s, roomName))) return false;
            }
        }
        // Down-stacking uses the subfloor1..subfloor<extra> keys.
        if (goDown && !StructureLoader.allSubfloorsCached(roomName, extra)) return false;
        return true;
    }

    /**
     * Generates the slice templates for the given vast room name from its base room.
     */
    private static boolean regenerateVast(ServerLevel level, String roomName) {
        VastParse parsed = parseVast(roomName);
        if (parsed == null) return false;
        String result = VastRoomGenerator.pregenerate(level, parsed.baseRoom, parsed.seed, parsed.type,
                RoomgenConfig.VAST_EXTRA_SLICES.get());
        // An empty result string from pregenerate counts as failure.
        return !result.isEmpty();
    }

    private record VastParse(VastRoomGenerator.VastType type, long seed, String baseRoom) {}

    /** Parses {@code vast_<type>_<seed>_<baseRoom>}. Returns null on malformed input. */
    private static VastParse parseVast(String roomName) {
        if (!roomName.startsWith("vast_")) return null;
        // A limit of 4 keeps underscores in the base name: "vast_up_42_big_hall" gives type "up",
        // seed 42, base "big_hall".
        String[] parts = roomName.split("_", 4);
        if (parts.length < 4) return null;
        String typeToken = parts[1];
        VastRoomGenerator.VastType type;
        try {
            type = VastRoomGenerator.VastType.valueOf(typeToken.toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
        try {
            long seed = Long.parseLong(parts[2]);
            return new VastParse(type, seed, parts[3]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static ResourceLocation sliceId(int slice, String roomName) {
        // For example, slice 1 of "vast_up_42_hall" becomes backrooms:slice1/vast_up_42_hall.
        return new ResourceLocation("backrooms", "slice" + slice + "/" + roomName);
    }
}
