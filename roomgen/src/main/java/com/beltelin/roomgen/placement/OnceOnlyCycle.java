/*
 * Decides whether a unique or loot room may be placed in a dimension. It keeps a per-dimension
 * history of placed cycle-category rooms as a deque of canonical names, oldest first, keyed by the
 * dimension identifier string. The room registry's record method feeds record after each
 * placement. canPlace reads that history, or, with the cycle switched off, asks the registry
 * whether the room already exists there. load must run after the registry holds its placements,
 * because dimensions without saved history are seeded from it; save writes the same map back as
 * JSON.
 */
package com.beltelin.roomgen.placement;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.beltelin.roomgen.config.RoomgenConfig;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Anti-repeat gate for unique/loot setpieces. When {@code onceOnlyCycle} is enabled, a room is
 * blocked in a dimension until {@code pool_size / 2} other cycle placements have followed its
 * last placement there. When it is disabled, unique/loot rooms can instead be blocked forever
 * once placed, depending on their once-only config.
 *
 * Poolrooms and {@code pool_exit} are always allowed (see {@link #canPlace}).
 */
public final class OnceOnlyCycle {
    /**
     * The single shared instance; the room registry records into it and clears it.
     */
    public static final OnceOnlyCycle INSTANCE = new OnceOnlyCycle();
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String SAVE_FILE = "beltelin_roomgen_once_only_cycle.json";

    /**
     * Maps a dimension identifier string to its placement history; these strings are also the
     * object keys in the saved JSON.
     */
    private final Map<String, Deque<String>> historyByDimension = new ConcurrentHashMap<>();

    private OnceOnlyCycle() {
    }

    public void clearAll() {
        historyByDimension.clear();
    }

    /** True if this room may be placed in {@code dimension} right now. */
    public boolean canPlace(ResourceKey<Level> dimension, String roomName) {
        // Vast-room names are reduced to their room name here, so a vast variant and the plain
        // room share one history entry.
        String canonical = PlacedRoomRegistry.canonicalRoomName(roomName);
        if ("pool_exit".equals(canonical)) {
            return true;
        }
        if ("backrooms:poolrooms".equals(dimension.m_135782_().toString())) {
            return true;
        }
        String category = RoomClassifier.category(
                PlacedRoomRegistry.canonicalRoomName(roomName));
        // With the cycle switched on, a room outside the cycle categories is never restricted; any
        // category other than an enabled unique or loot always passes.
        if (!isCycleCategory(category) && RoomgenConfig.ONCE_ONLY_CYCLE.get()) {
            return true;
        }
        // With the cycle switched off, placement is refused only when isForeverBlocked finds the
        // room already in this dimension, and the cycle history is not consulted.
        if (!RoomgenConfig.ONCE_ONLY_CYCLE.get()) {
            return !isForeverBlocked(dimension, roomName, category);
        }
        // Reaching here means the cycle is on and the category takes part in it, so recency in
        // this dimension's history alone decides.
        return !isOnCycleCooldown(dimension, PlacedRoomRegistry.canonicalRoomName(roomName));
    }

    /** Call immediately after a successful setpiece placement. */
    public void record(ResourceKey<Level> dimension, String roomName) {
        // Poolrooms placements are never recorded, which matches canPlace always allowing them
        // there.
        if ("backrooms:poolrooms".equals(dimension.m_135782_().toString())) {
            return;
        }
        String canonical = PlacedRoomRegistry.canonicalRoomName(roomName);
        String category = RoomClassifier.category(canonical);
        // Only the per-category switches are checked, not the master cycle switch, so history
        // keeps growing while the cycle is off.
        if (!isCycleCategory(category)) {
            return;
        }
        // History is only ever appended to; entries leave it only through clearAll or a fresh
        // load.
        history(dimension).addLast(canonical);
    }

    /** Load saved history, then seed any missing dimension from placements in the registry. */
    public void load(MinecraftServer server, PlacedRoomRegistry registry) {
        // Clearing first means a missing or unreadable file leaves seeding from the registry as
        // the only source.
        historyByDimension.clear();
        Path file = saveFile(server);
        if (Files.isRegularFile(file)) {
            readFromDisk(file);
        }
        // Poolrooms is skipped; it never takes part in the cycle.
        for (ResourceKey<Level> dimension : server.m_129784_()) {
            if ("backrooms:poolrooms".equals(dimension.m_135782_().toString())) {
                continue;
            }
            String key = dimensionKey(dimension);
            // A dimension with saved, non-empty history keeps it; every other dimension is rebuilt
            // from the registry passed in.
            if (historyByDimension.containsKey(key) && !historyByDimension.get(key).isEmpty()) {
                continue;
            }
            seedFromRegistry(dimension, registry);
        }
        LOGGER.info("[roomgen] once-only cycle loaded ({} dimension(s), pool size ~{})",
                historyByDimension.size(), onceOnlyPoolSize());
    }

    public void save(MinecraftServer server) {
        try {
            JsonObject root = new JsonObject();
            // Each dimension becomes one JSON array in deque order, oldest first, and readFromDisk
            // restores that same order.
            for (Map.Entry<String, Deque<String>> entry : historyByDimension.entrySet()) {
                JsonArray arr = new JsonArray();
                for (String room : entry.getValue()) {
                    arr.add(room);
                }
                root.add(entry.getKey(), arr);
            }
            Path file = saveFile(server);
            Files.createDirectories(file.getParent());
            Files.writeString(file, root.toString(), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            // Errors are logged and not rethrown, so a failed save never reaches the caller and
            // leaves the in-memory history unchanged.
            LOGGER.warn("[roomgen] failed to save once-only cycle", ex);
        }
    }

    private void readFromDisk(Path file) {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            // When the top level is not an object, nothing is loaded and every dimension falls
            // back to seeding.
            if (!root.isJsonObject()) {
                return;
            }
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject().entrySet()) {
                if (!entry.getValue().isJsonArray()) {
                    continue;
                }
                Deque<String> history = new ArrayDeque<>();
                for (JsonElement el : entry.getValue().getAsJsonArray()) {
                    // Non-primitive elements are skipped, and an array that ends up empty is not
                    // stored, so that dimension is seeded instead.
                    if (el.isJsonPrimitive()) {
                        history.addLast(el.getAsString());
                    }
                }
                if (!history.isEmpty()) {
                    historyByDimension.put(entry.getKey(), history);
                }
            }
        } catch (Exception ex) {
            // A parse error is only logged; dimensions already put into the map before the error
            // stay loaded.
            LOGGER.warn("[roomgen] failed to load once-only cycle from {}", file, ex);
        }
    }

    private void seedFromRegistry(ResourceKey<Level> dimension, PlacedRoomRegistry registry) {
        Deque<String> history = new ArrayDeque<>();
        // The seeded order follows the registry's iteration order, which is unordered, so it does
        // not reflect when rooms were placed.
        for (PlacedRoomRegistry.Entry entry : registry.allInDimension(dimension)) {
            String canonical = PlacedRoomRegistry.canonicalRoomName(entry.roomName());
            if (isCycleCategory(RoomClassifier.category(canonical))) {
                history.addLast(canonical);
            }
        }
        if (!history.isEmpty()) {
            historyByDimension.put(dimensionKey(dimension), history);
            LOGGER.info("[roomgen] seeded once-only cycle for {} from {} prior setpiece(s)",
                    dimension.m_135782_(), history.size());
        }
    }

    private boolean isOnCycleCooldown(ResourceKey<Level> dimension, String canonical) {
        // Calling history creates an empty deque for a dimension seen for the first time, so this
        // lookup also grows the map.
        Deque<String> history = history(dimension);
        if (history.isEmpty()) {
            return false;
        }
        int threshold = cycleThreshold();
        // Only the most recent occurrence matters: once it ages past threshold, the room
        // is eligible again.
        int lastIndex = lastIndexOf(history, canonical);
        if (lastIndex < 0) {
            return false;
        }
        // Counts cycle placements after the room's last one. For history [a, b, c, a, d] and room
        // a, lastIndex is 3 and placementsSince is (5 - 1) - 3 = 1. With a threshold of 5, the
        // room stays blocked until four more placements follow.
        int placementsSince = (history.size() - 1) - lastIndex;
        return placementsSince < threshold;
    }

    private boolean isForeverBlocked(ResourceKey<Level> dimension, String roomName, String category) {
        PlacedRoomRegistry registry = PlacedRoomRegistry.INSTANCE;
        // Only unique or loot rooms whose once-only switch is on can be blocked; the registry
        // lookup compares canonical names.
        if ("unique".equals(category) && RoomgenConfig.UNIQUE_ONCE_ONLY.get()) {
            return registry.hasRoomInDimension(dimension, roomName);
        }
        if ("loot".equals(category) && RoomgenConfig.LOOT_ONCE_ONLY.get()) {
            return registry.hasRoomInDimension(dimension, roomName);
        }
        return false;
    }

    /**
     * Scans the whole deque and keeps the last match, returning -1 when the room never appears.
     */
    private static int lastIndexOf(Deque<String> history, String canonical) {
        int index = 0;
        int last = -1;
        for (String room : history) {
            if (canonical.equals(room)) {
                last = index;
            }
            index++;
        }
        return last;
    }

    int cycleThreshold() {
        // Half the pool size, never below 1: a pool of 7 gives 3, and a pool of 1 gives 1 rather
        // than 0.
        return Math.max(1, onceOnlyPoolSize() / 2);
    }

    int onceOnlyPoolSize() {
        // Before the classifier has data, the configured minimum is used as the pool size.
        if (!RoomClassifier.hasData()) {
            return RoomgenConfig.ONCE_ONLY_CYCLE_MIN_POOL.get();
        }
        int count = 0;
        // Counts classified rooms whose category currently takes part in the cycle, floored at the
        // configured minimum; for example, 12 such rooms and a minimum of 20 give 20.
        for (String category : RoomClassifier.allCategories().values()) {
            if (isCycleCategory(category)) {
                count++;
            }
        }
        return Math.max(count, RoomgenConfig.ONCE_ONLY_CYCLE_MIN_POOL.get());
    }

    private Deque<String> history(ResourceKey<Level> dimension) {
        return historyByDimension.computeIfAbsent(dimensionKey(dimension), k -> new ArrayDeque<>());
    }

    private static String dimensionKey(ResourceKey<Level> dimension) {
        return dimension.m_135782_().toString();
    }

    private static boolean isCycleCategory(String category) {
        // Only unique and loot can be cycle categories, each gated by its own switch; null and
        // every other category are excluded.
        if (category == null) {
            return false;
        }
        if ("unique".equals(category)) {
            return RoomgenConfig.ONCE_ONLY_CYCLE_UNIQUE.get();
        }
        if ("loot".equals(category)) {
            return RoomgenConfig.ONCE_ONLY_CYCLE_LOOT.get();
        }
        return false;
    }

    private static Path saveFile(MinecraftServer server) {
        // The file sits in a data folder under the level-resource path the server resolves, the
        // same folder the room registry saves into.
        return server.m_129843_(LevelResource.f_78182_)
                .resolve("data")
                .resolve(SAVE_FILE);
    }
}
