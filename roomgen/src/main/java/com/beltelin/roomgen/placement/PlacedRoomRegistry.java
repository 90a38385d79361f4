package com.beltelin.roomgen.placement;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Tracks every placed room position.
 * Keyed by (anchor + dimension) so multiple dimensions don't collide.
 * Also persists to disk so the registry survives across server restarts.
 */
public final class PlacedRoomRegistry {
    public static final PlacedRoomRegistry INSTANCE = new PlacedRoomRegistry();

    public record Entry(BlockPos anchor, String roomName, ResourceKey<Level> dimension) {}

    /**
     * Keyed by registryKey, so there is one entry per dimension and anchor. A later record at the
     * same anchor replaces the earlier one.
     */
    private final Map<String, Entry> registry = new ConcurrentHashMap<>();

    private PlacedRoomRegistry() {}

    /**
     * Dimension id, then "@", then the anchor's packed long.
     */
    static String registryKey(ResourceKey<Level> dimension, BlockPos anchor) {
        return dimension.m_135782_() + "@" + anchor.m_121878_();
    }

    /**
     * Every record, even one that overwrites an anchor, also appends to the once-only cycle
     * history.
     */
    public void record(BlockPos anchor, String roomName, ResourceKey<Level> dimension) {
        registry.put(registryKey(dimension, anchor), new Entry(anchor, roomName, dimension));
        OnceOnlyCycle.INSTANCE.record(dimension, roomName);
    }

    /** Returns true if a room is already at this exact anchor in this dimension. */
    public boolean hasAt(BlockPos anchor, ResourceKey<Level> dimension) {
        return registry.containsKey(registryKey(dimension, anchor));
    }

    /** Clear all entries, including the once-only cycle history. */
    public void clearAll() {
        registry.clear();
        OnceOnlyCycle.INSTANCE.clearAll();
    }

    /** Find nearest room anchor to playerPos in the given dimension, within searchRadiusBlocks. */
    public Optional<Entry> nearest(BlockPos playerPos, ResourceKey<Level> dimension, int searchRadiusBlocks) {
        // Distance is Manhattan over X and Z, with Y ignored. The radius is inclusive.
        return registry.values().stream()
            .filter(e -> e.dimension().equals(dimension))
            .filter(e -> manhattanXZ(e.anchor(), playerPos) <= searchRadiusBlocks)
            .min(Comparator.comparingInt(e -> manhattanXZ(e.anchor(), playerPos)));
    }

    /** Find nearest room of a specific type in the given dimension. */
    public Optional<Entry> nearestOfType(BlockPos playerPos, ResourceKey<Level> dimension, List<String> prefixes) {
        // Prefixes are tested case-sensitively against the raw name, so a vast room matches only
        // through its vast_ prefix.
        return registry.values().stream()
            .filter(e -> e.dimension().equals(dimension))
            .filter(e -> prefixes.stream().anyMatch(p -> e.roomName().startsWith(p)))
            .min(Comparator.comparingInt(e -> manhattanXZ(e.anchor(), playerPos)));
    }

    /**
     * Resolve a room query to the nearest registry entry. Supports:
     * <ul>
     *   <li>Room ids (exact, prefix, or substring)</li>
     *   <li>Room classes (via {@link RoomClassifier})</li>
     * </ul>
     */
    public Optional<Entry> nearestMatching(BlockPos playerPos, ResourceKey<Level> dimension, String query) {
        if (query == null || query.isBlank()) return Optional.empty();
        // Lower-cased and trimmed here. matchesQuery also maps spaces and hyphens to underscores.
        String q = query.toLowerCase(Locale.ROOT).trim();
        return registry.values().stream()
            .filter(e -> e.dimension().equals(dimension))
            .filter(e -> matchesQuery(e, q))
            .min(Comparator.comparingInt(e -> manhattanXZ(e.anchor(), playerPos)));
    }

    /** Check only registry entries whose {@link RoomClassifier} class matches exactly. */
    public Optional<Entry> nearestInClass(BlockPos playerPos, ResourceKey<Level> dimension, String className) {
        if (className == null || className.isBlank()) return Optional.empty();
        String cls = className.toLowerCase(Locale.ROOT).trim();
        return registry.values().stream()
            .filter(e -> e.dimension().equals(dimension))
            .filter(e -> cls.equals(RoomClassifier.category(canonicalRoomName(e.roomName()))))
            .min(Comparator.comparingInt(e -> manhattanXZ(e.anchor(), playerPos)));
    }

    public List<Entry> allInDimensionSorted(BlockPos playerPos, ResourceKey<Level> dimension) {
        return registry.values().stream()
            .filter(e -> e.dimension().equals(dimension))
            .sorted(Comparator.comparingInt(e -> manhattanXZ(e.anchor(), playerPos)))
            .collect(Collectors.toList());
    }

    /** Every placed-room entry in {@code dimension}, in no particular order. */
    public List<Entry> allInDimension(ResourceKey<Level> dimension) {
        return registry.values().stream()
            .filter(e -> e.dimension().equals(dimension))
            .collect(Collectors.toList());
    }

    /** True when {@code entry} matches a room id query (exact, prefix, or substring) or its room class. */
    public static boolean matchesQuery(Entry entry, String queryLower) {
        if (entry == null || queryLower == null || queryLower.isBlank()) {
            return false;
        }
        // Example: "Pool Room" and "pool-room" both become "pool_room".
        String q = queryLower.toLowerCase(Locale.ROOT).trim().replace(' ', '_').replace('-', '_');
        String name = entry.roomName().toLowerCase(Locale.ROOT);
        String canonical = canonicalRoomName(entry.roomName()).toLowerCase(Locale.ROOT);
        if (name.equals(q) || canonical.equals(q)) {
            return true;
        }
        if (name.startsWith(q) || canonical.startsWith(q)) {
            return true;
        }
        // A substring match covers the exact and prefix tests above, so those tests only short-cut
        // it.
        if (name.contains(q) || canonical.contains(q)) {
            return true;
        }
        // The class match is case-insensitive and is only tried when classifier data is loaded.
        if (RoomClassifier.hasData()) {
            String cls = RoomClassifier.category(canonicalRoomName(entry.roomName()));
            if (cls != null && cls.equalsIgnoreCase(q)) {
                return true;
            }
        }
        return false;
    }

    /** Strips the {@code vast_<a>_<b>_} prefix from vast-room names, leaving the room name. */
    public static String canonicalRoomName(String roomName) {
        // Example: "vast_2_3_hall_a" splits (limit 4) into vast, 2, 3 and hall_a, giving "hall_a".
        // Names with fewer than four parts, null and empty are returned unchanged.
        if (roomName == null || roomName.isEmpty()) return roomName;
        if (roomName.startsWith("vast_")) {
            String[] parts = roomName.split("_", 4);
            if (parts.length == 4) return parts[3];
        }
        return roomName;
    }

    /** True once any room with the same canonical name has been placed in this dimension. */
    public boolean hasRoomInDimension(ResourceKey<Level> dimension, String roomName) {
        String canonical = canonicalRoomName(roomName);
        // Linear scan over every entry in all dimensions.
        return registry.values().stream()
            .anyMatch(e -> e.dimension().equals(dimension)
                && canonicalRoomName(e.roomName()).equals(canonical));
    }

    /**
     * True when any already-placed room of the same {@link RoomClassifier} category sits
     * within {@code spacingNodes} grid-cells (x46 blocks each) in the same dimension.
     */
    public boolean isClassTooClose(BlockPos pos, ResourceKey<Level> dimension,
                                   String category, int spacingNodes) {
        // Example: spacingNodes 2 blocks any same-class room within 92 blocks Manhattan XZ. Zero
        // or negative spacing, or no category, never blocks.
        if (spacingNodes <= 0 || category == null || category.isEmpty()) return false;
        int spacingBlocks = spacingNodes * GRID_SPACING;
        return registry.values().stream()
            .filter(e -> e.dimension().equals(dimension))
            .filter(e -> category.equals(RoomClassifier.category(canonicalRoomName(e.roomName()))))
            .anyMatch(e -> manhattanXZ(e.anchor(), pos) <= spacingBlocks);
    }

    private static int manhattanXZ(BlockPos a, BlockPos b) {
        return Math.abs(a.m_123341_() - b.m_123341_()) + Math.abs(a.m_123343_() - b.m_123343_());
    }

    // ---- persistence ----

    private static final Logger LOGGER = LogManager.getLogger();
    private static final String SAVE_FILE = "beltelin_roomgen_rooms.json";

    public static final int GRID_SPACING = 46;

    private static Path saveFile(MinecraftServer server) {
        return server.m_129843_(LevelResource.f_78182_)
                .resolve("data")
                .resolve(SAVE_FILE);
    }

    /** Serialize all registry entries to disk. */
    public void save(MinecraftServer server) {
        // Writes the whole registry as one array. A failure is only logged.
        try {
            JsonArray arr = new JsonArray();
            for (Entry e : registry.values()) {
                JsonObject o = new JsonObject();
                o.addProperty("x",   e.anchor().m_123341_());
                o.addProperty("y",   e.anchor().m_123342_());
                o.addProperty("z",   e.anchor().m_123343_());
                o.addProperty("room", e.roomName());
                o.addProperty("dim",  e.dimension().m_135782_().toString());
                arr.add(o);
            }
            Path file = saveFile(server);
            Files.createDirectories(file.getParent());
            Files.writeString(file, arr.toString(), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            LOGGER.warn("[roomgen] failed to save placed-room registry", ex);
        }
    }

    /** Load entries from disk into the in-memory registry. */
    public void load(MinecraftServer server) {
        // A missing file leaves the in-memory registry as it is.
        Path file = saveFile(server);
        if (!Files.isRegularFile(file)) return;
        int loaded = 0;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            if (!root.isJsonArray()) return;
            for (JsonElement el : root.getAsJsonArray()) {
                if (!el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject();
                BlockPos anchor = new BlockPos(
                        o.get("x").getAsInt(), o.get("y").getAsInt(), o.get("z").getAsInt());
                String room = o.get("room").getAsString();
                ResourceKey<Level> dim =
                        ResourceKey.m_135785_(
                                Registries.f_256858_,
                                new ResourceLocation(o.get("dim").getAsString()));
                // putIfAbsent keeps entries already in memory over those from disk. An element
                // lacking x, y, z, room or dim throws, which ends the load with earlier elements
                // kept.
                registry.putIfAbsent(registryKey(dim, anchor), new Entry(anchor, room, dim));
                // Counts every element read, including ones that putIfAbsent ignored.
                loaded++;
            }
            LOGGER.info("[roomgen] placed-room registry loaded: {} room(s)", loaded);
        } catch (Exception ex) {
            LOGGER.warn("[roomgen] failed to load placed-room registry from {}", file, ex);
        }
    }
}
