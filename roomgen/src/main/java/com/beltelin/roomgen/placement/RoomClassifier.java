/*
 * Assigns each room layout one of six category strings by reading its per-slice structure NBT from
 * the server's resources, and separately records which layouts hold portal frame blocks.
 * loadAndUpdate is the entry point: it lists the rooms, merges the JSON cache, scans only rooms
 * that are new or due for re-checking, and layers manual overrides on top. It then publishes two
 * immutable snapshots, the category map and the portal set, through volatile fields that the
 * static getters read without locking. Scanning feeds each slice into a Metrics accumulator whose
 * toCategory applies a fixed order of rules, and the cache file is rewritten only when something
 * changed.
 */
package com.beltelin.roomgen.placement;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.beltelin.roomgen.config.RoomgenConfig;

import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.fml.loading.FMLPaths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Tags every discovered room layout with a category by scanning its NBT slices.
 * New layouts are classified on load, known ones are cached in
 * {@code kubejs/config/sectors/room_classes.json}; manual overrides live in
 * {@code kubejs/config/sectors/room_class_overrides.json}.
 *
 * <p>Categories:
 * <ul>
 *   <li>{@code beltelin} — plain base-palette geometry, few decorative block types.</li>
 *   <li>{@code standard} — everything else.</li>
 *   <li>{@code large} — mostly open interior floor area in the mid slices.</li>
 *   <li>{@code unique} — rich palettes, spawners, many command blocks or entities,
 *       and {@code end_portal_frame} layouts.</li>
 *   <li>{@code loot} — filled loot containers or loot command blocks.</li>
 *   <li>{@code sculked} — sculk blocks in the layout or {@code sculk} in the name.</li>
 * </ul>
 * Also records which room files contain portal frame blocks in NBT — see
 * {@link #isPortalRoom(String)}.
 */
public final class RoomClassifier {

    private RoomClassifier() {}

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Pretty printing keeps the generated cache readable when it is compared with the hand-edited
     * overrides file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Backrooms config dir, relative to the game dir. */
    private static final Path SECTORS_DIR = FMLPaths.GAMEDIR.get().resolve("kubejs/config/sectors");
    /**
     * The cache and the overrides live in the same folder, but only the cache is ever written, so
     * manual edits to the overrides survive every rescan.
     */
    private static final Path CLASSES_FILE = SECTORS_DIR.resolve("room_classes.json");
    private static final Path OVERRIDES_FILE = SECTORS_DIR.resolve("room_class_overrides.json");

    public static final String CLASS_BELTELIN = "beltelin";
    public static final String CLASS_STANDARD = "standard";
    public static final String CLASS_LARGE = "large";
    public static final String CLASS_UNIQUE = "unique";
    public static final String CLASS_LOOT = "loot";
    public static final String CLASS_SCULKED = "sculked";

    /**
     * readClassMap drops any cached or override value not in this set, so a misspelled category is
     * ignored instead of stored.
     */
    private static final Set<String> VALID_CLASSES = Set.of(
            CLASS_BELTELIN, CLASS_STANDARD, CLASS_LARGE, CLASS_UNIQUE, CLASS_LOOT, CLASS_SCULKED);

    /** Cache format version; older caches get a promotion pass on load. */
    private static final int CLASSES_FILE_VERSION = 4;

    /** Minimum loot score (2 per filled container, 1 per loot command block) for the loot class. */
    private static final int LOOT_SCORE_MIN = 2;
    /** Any sculk block in the layout marks the room as sculked. */
    private static final int SCULK_BLOCK_MIN = 1;
    /** This many distinct decorative block types marks a room "unique", not plain. */
    private static final int UNIQUE_PALETTE_MIN = 24;
    /** Geometry occupancy (mid-slice interior) at or below this scores as open "large" floor. */
    private static final double LARGE_MID_OCCUPANCY_MAX = 0.15;
    /** At most this many distinct decorative types stay "beltelin". */
    private static final int BELTELIN_PALETTE_MAX = 9;

    /** Substrings that mark an unexciting base structural block — not "decorative palette". */
    private static final String[] BASE_PALETTE_HINTS = {
        "wallpaper", "carpet", "ceiling", "liminalstone", "air", "light", "wool",
        "smooth_stone", "stone_slab", "barrier", "structure_void"
    };

    /** Rooms whose NBT contains portal frame blocks (sculk halo anchor). */
    private static volatile Set<String> portalRooms = Set.of();

    /**
     * Room name to category; always replaced wholesale with an immutable copy, so readers never
     * see a half-built map.
     */
    private static volatile Map<String, String> classes = Map.of();

    /** {@code true} if this room is a detected portal room or matches a configured portal room template. */
    public static boolean isPortalRoom(String room) {
        if (room == null || room.isEmpty()) return false;
        // Detected names are compared exactly after canonicalising, while configured templates
        // below are compared ignoring case.
        String canonical = PlacedRoomRegistry.canonicalRoomName(room);
        if (portalRooms.contains(canonical)) return true;
        for (String tpl : RoomgenConfig.portalRoomTemplates()) {
            if (canonical.equalsIgnoreCase(tpl)) return true;
        }
        return false;
    }

    /**
     * Returns the published immutable snapshot itself, which loadAndUpdate or clearAll later
     * replace rather than change.
     */
    public static Set<String> portalRooms() {
        return portalRooms;
    }

    /**
     * Looks up the raw name without canonicalising; unknown or never-classified rooms read as
     * standard.
     */
    public static String category(String room) {
        return classes.getOrDefault(room, CLASS_STANDARD);
    }

    /**
     * Stays false after a failed first load, because loadAndUpdate publishes nothing when it
     * throws early.
     */
    public static boolean hasData() {
        return !classes.isEmpty();
    }

    public static Map<String, String> allCategories() {
        return classes;
    }

    /**
     * Both fields are replaced by empty immutable values, so getters stay usable and report
     * standard and no portals until the next load.
     */
    public static void clearAll() {
        classes = Map.of();
        portalRooms = Set.of();
    }

    /**
     * Classifies rooms from the server's resource manager. Only newly discovered rooms are
     * scanned unless {@code fullRescan} is set; overrides are re-applied on top.
     *
     * @return how many rooms were newly classified or reclassified this run, or -1 on failure
     */
    public static int loadAndUpdate(MinecraftServer server, boolean fullRescan) {
        // Any exception before the two fields are assigned leaves the previously published maps
        // untouched and returns -1.
        try {
            int fileVersion = readClassesFileVersion();
            // A full rescan starts from an empty map, so every discovered room lands in toScan and
            // the promotion branch below never runs.
            Map<String, String> known = fullRescan
                    ? new TreeMap<>()
                    : new TreeMap<>(readClassesFile());
            // Rooms are discovered only from slice 1 listings, so a layout without a slice 1 file
            // is never classified.
            ResourceManager resources = server.m_177941_();
            Set<String> rooms = discoverRooms(resources);
            // Portal names from the cache are kept across runs; this loop only adds newly detected
            // ones on top of them.
            Set<String> detectedPortals = fullRescan ? new TreeSet<>() : new TreeSet<>(readPortalRoomsFromFile());

            List<String> toScan = new ArrayList<>();
            List<String> promoted = new ArrayList<>();
            // A cache written by an older format version triggers one pass that re-checks every
            // known room.
            boolean promotePass = fullRescan || fileVersion < CLASSES_FILE_VERSION;

            for (String room : rooms) {
                // Portal detection runs for every room before the known or new split, so it also
                // covers rooms that are not rescanned.
                if (containsPortalFrame(resources, room)) {
                    detectedPortals.add(room);
                }
                if (!known.containsKey(room)) {
                    toScan.add(room);
                    continue;
                }
                // Outside a promotion pass, only rooms with sculk in the name or detected portal
                // rooms are re-checked on each load; all others keep their cached class.
                if (!promotePass
                        && !room.toLowerCase(Locale.ROOT).contains("sculk")
                        && !detectedPortals.contains(room)) {
                    continue;
                }
                String current = known.get(room);
                String rescanned = classifyRoom(resources, room);
                // Re-checks may only move a known room into sculked or unique; any other change,
                // such as unique to standard, is discarded so earlier results are not lost.
                if (rescanned != null && !rescanned.equals(current)
                        && (CLASS_SCULKED.equals(rescanned) || CLASS_UNIQUE.equals(rescanned))) {
                    known.put(room, rescanned);
                    promoted.add(room);
                }
            }

            // The timer starts after the re-check loop, so the logged duration covers new rooms
            // only.
            long startMs = System.currentTimeMillis();
            for (String room : toScan) {
                String category = classifyRoom(resources, room);
                // A null result means none of the four slice files could be read; such a room
                // stays absent from the cache and is scanned again next load.
                if (category != null) {
                    known.put(room, category);
                }
            }
            // Overrides go into this copy only, so the cache file keeps the scanned class and
            // deleting an override restores it.
            Map<String, String> effective = new TreeMap<>(known);
            applyOverrides(effective);
            classes = Map.copyOf(effective);
            portalRooms = Set.copyOf(detectedPortals);
            // Called only after both new snapshots are in place, so it runs against the updated
            // categories.
            RoomPicker.invalidateWeightedTables();

            boolean wroteFile = false;
            // An outdated version forces a write even without changes, which stamps the current
            // version and stops the promotion pass from repeating.
            if (!toScan.isEmpty() || !promoted.isEmpty() || fileVersion < CLASSES_FILE_VERSION) {
                writeClassesFile(known, detectedPortals);
                wroteFile = true;
            }

            if (!detectedPortals.isEmpty()) {
                LOGGER.info("[roomgen] end-portal-frame layouts (sculk halo anchor): {}",
                        detectedPortals.size() <= 8 ? detectedPortals
                                : detectedPortals.size() + " rooms — see portal_rooms in room_classes.json");
            }
            if (!promoted.isEmpty()) {
                LOGGER.info("[roomgen] reclassified {} room(s): {}",
                        promoted.size(), promoted.size() <= 16 ? promoted : "see room_classes.json");
            }
            if (!toScan.isEmpty()) {
                LOGGER.info("[roomgen] classified {} new room(s) in {} ms ({} total): {}",
                        toScan.size(), System.currentTimeMillis() - startMs, known.size(),
                        toScan.size() <= 16 ? toScan : "see room_classes.json");
            } else if (!wroteFile) {
                LOGGER.info("[roomgen] room classes loaded: {} rooms, no new layouts to scan", known.size());
            }
            // Example: three new rooms plus one promoted room return 4; a run that only reads the
            // cache returns 0.
            return toScan.size() + promoted.size();
        } catch (Exception e) {
            LOGGER.error("[roomgen] room classification failed — rarity weighting will treat rooms as standard", e);
            return -1;
        }
    }

    /** Number of classified rooms per category, for diagnostics. */
    public static Map<String, Integer> countsByClass() {
        // Counts the published map, so overrides are included and rooms never classified do not
        // appear.
        Map<String, Integer> counts = new TreeMap<>();
        for (String category : classes.values()) {
            counts.merge(category, 1, Integer::sum);
        }
        return counts;
    }

    private static Set<String> discoverRooms(ResourceManager resources) {
        Set<String> rooms = new HashSet<>();
        // The filter keeps only .nbt entries under the backrooms location, so stray files in the
        // folder are skipped.
        Map<ResourceLocation, Resource> found = resources.m_214159_(
                "structures/slice1",
                rl -> "backrooms".equals(rl.m_135827_()) && rl.m_135815_().endsWith(".nbt"));
        for (ResourceLocation rl : found.keySet()) {
            String path = rl.m_135815_();
            // Example: a path ending in slice1/office_a.nbt yields the room name office_a,
            // dropping folders and the extension.
            String name = path.substring(path.lastIndexOf('/') + 1, path.length() - ".nbt".length());
            // Layouts whose name starts with room_forge_ are never discovered, classified or
            // checked for portals.
            if (!name.startsWith("room_forge_")) {
                rooms.add(name);
            }
        }
        return rooms;
    }

    private static String classifyRoom(ResourceManager resources, String room) {
        Metrics m = new Metrics();
        boolean any = false;
        // Slices 2 and 3 are flagged as mid slices, the only ones whose floor occupancy feeds the
        // large rule.
        for (int slice = 1; slice <= 4; slice++) {
            CompoundTag nbt = readNbt(resources, new ResourceLocation(
                    "backrooms", "structures/slice" + slice + "/" + room + ".nbt"));
            if (nbt != null) {
                any = true;
                accumulate(m, nbt, slice == 2 || slice == 3);
            }
        }
        // With no readable slice, a name containing sculk still yields sculked; any other room
        // gets no category.
        if (!any) {
            if (room.toLowerCase(Locale.ROOT).contains("sculk")) {
                return CLASS_SCULKED;
            }
            return null;
        }
        return m.toCategory(room);
    }

    /** Scans all four slice NBT files for portal frame blocks. */
    static boolean containsPortalFrame(ResourceManager resources, String room) {
        // Stops at the first slice that has a frame, so later slices are not read.
        for (int slice = 1; slice <= 4; slice++) {
            CompoundTag nbt = readNbt(resources, new ResourceLocation(
                    "backrooms", "structures/slice" + slice + "/" + room + ".nbt"));
            if (nbt != null && tagContainsPortalFrame(nbt)) {
                return true;
            }
        }
        return false;
    }

    private static boolean tagContainsPortalFrame(CompoundTag nbt) {
        ListTag palette = nbt.m_128437_("palette", 10);
        // Falls back to the first palette of the palettes list (type 9, list of lists) when the
        // single palette is empty or missing.
        if (palette.isEmpty() && nbt.m_128425_("palettes", 9)) {
            ListTag palettes = nbt.m_128437_("palettes", 9);
            if (!palettes.isEmpty()) palette = (ListTag) palettes.get(0);
        }
        // Names are collected in palette order because each block's state field is an index into
        // this list.
        List<String> names = new ArrayList<>(palette.size());
        for (int i = 0; i < palette.size(); i++) {
            String id = palette.m_128728_(i).m_128461_("Name");
            names.add(id);
            if (isPortalFrameBlock(id)) return true;
        }
        ListTag blocks = nbt.m_128437_("blocks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.m_128728_(i);
            int state = b.m_128451_("state");
            // A state index outside the palette resolves to the empty id, which isPortalFrameBlock
            // rejects.
            String id = (state >= 0 && state < names.size()) ? names.get(state) : "";
            if (isPortalFrameBlock(id)) return true;
        }
        return false;
    }

    /**
     * Substring match on the full id, so any namespace whose block id contains portal_frame
     * counts.
     */
    private static boolean isPortalFrameBlock(String id) {
        if (id.isEmpty()) return false;
        return id.contains("end_portal_frame") || id.contains("portal_frame");
    }

    /**
     * A missing resource and a read error both return null; callers treat either as the slice
     * being absent.
     */
    private static CompoundTag readNbt(ResourceManager resources, ResourceLocation rl) {
        try {
            Optional<Resource> res = resources.m_213713_(rl);
            if (res.isEmpty()) return null;
            try (InputStream in = res.get().m_215507_()) {
                return NbtIo.m_128939_(in);
            }
        } catch (Exception e) {
            LOGGER.warn("[roomgen] failed reading {} for classification: {}", rl, e.toString());
            return null;
        }
    }

    // --- Geometry + palette analysis --------------------------------------------------------

    /** Accumulated metrics across one room's slices (slices 2 and 3 drive occupancy). */
    private static final class Metrics {
        /**
         * Distinct decorative block ids across all slices; air-like and base blocks are left out
         * before adding.
         */
        final Set<String> uniquePalette = new HashSet<>();
        int lootWithContents;
        int lootCommandBlocks;
        int spawnerCommandBlocks;
        int commandBlocks;
        int sculkBlocks;
        int portalFrames;
        int spawners;
        int entities;
        /** Lowest fraction of interior footprint columns holding a non-air block across mid slices. */
        double midOccupancy = 1.0;
        /** True when mid-slice geometry was actually seen. */
        boolean sawMidSlice;

        /**
         * Rules are checked in a fixed order and the first match wins, so a portal frame room is
         * unique even if it also holds sculk or filled chests.
         */
        String toCategory(String roomName) {
            if (portalFrames >= 1) return CLASS_UNIQUE;
            if (sculkBlocks >= SCULK_BLOCK_MIN) return CLASS_SCULKED;
            if (roomName != null && roomName.toLowerCase(Locale.ROOT).contains("sculk")) {
                return CLASS_SCULKED;
            }
            // Example: one chest with a LootTable gives 2 and is loot; a single loot command block
            // gives 1 and falls through to later rules.
            int lootScore = 2 * lootWithContents + lootCommandBlocks;
            if (lootScore >= LOOT_SCORE_MIN) return CLASS_LOOT;
            // Example: 24 distinct decorative ids, one spawner, two spawner command blocks, four
            // command blocks or three entities each make the room unique.
            if (uniquePalette.size() >= UNIQUE_PALETTE_MIN
                    || spawners >= 1
                    || spawnerCommandBlocks >= 2
                    || commandBlocks >= 4
                    || entities >= 3) {
                return CLASS_UNIQUE;
            }
            // Large needs at least one mid slice seen; with 10 by 10 footprints the interior has
            // 64 columns, so 9 or fewer occupied columns (0.14) qualify.
            if (sawMidSlice && midOccupancy <= LARGE_MID_OCCUPANCY_MAX) return CLASS_LARGE;
            // Reached only by rooms that are neither open nor rich, so 9 or fewer decorative ids
            // means beltelin and 10 to 23 means standard.
            if (uniquePalette.size() <= BELTELIN_PALETTE_MAX) return CLASS_BELTELIN;
            return CLASS_STANDARD;
        }
    }

    /**
     * Called once per readable slice of a room; all counters add up across slices in the same
     * Metrics instance.
     */
    private static void accumulate(Metrics m, CompoundTag nbt, boolean midSlice) {
        ListTag palette = nbt.m_128437_("palette", 10);
        if (palette.isEmpty() && nbt.m_128425_("palettes", 9)) {
            ListTag palettes = nbt.m_128437_("palettes", 9);
            if (!palettes.isEmpty()) palette = (ListTag) palettes.get(0);
        }
        List<String> names = new ArrayList<>(palette.size());
        for (int i = 0; i < palette.size(); i++) {
            names.add(palette.m_128728_(i).m_128461_("Name"));
        }
        for (String name : names) {
            // Palette entries are counted even when no block uses them, so one sculk or frame id
            // in the palette is already enough to trip the sculk or portal rule.
            if (!name.isEmpty() && name.contains("sculk")) m.sculkBlocks++;
            if (isPortalFrameBlock(name)) m.portalFrames++;
        }

        // A size list that does not hold exactly three ints gives zero extents, which rules out
        // every position and the occupancy result below.
        ListTag size = nbt.m_128437_("size", 3);
        int sizeX = size.size() == 3 ? size.m_128763_(0) : 0;
        int sizeZ = size.size() == 3 ? size.m_128763_(2) : 0;
        // A fresh set per mid slice means each slice gets its own occupancy figure, which are then
        // combined by taking the minimum.
        Set<Long> occupied = midSlice ? new HashSet<>() : null;

        ListTag blocks = nbt.m_128437_("blocks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.m_128728_(i);
            int state = b.m_128451_("state");
            String id = (state >= 0 && state < names.size()) ? names.get(state) : "";

            // Occupancy counts interior columns only (wall/floor shells sit on the border),
            // so a large mid-slice plaza reads near zero.
            if (occupied != null && !isAirLike(id)) {
                ListTag pos = b.m_128437_("pos", 3);
                if (pos.size() == 3) {
                    int px = pos.m_128763_(0);
                    int pz = pos.m_128763_(2);
                    // Interior means one block in from each side; with sizeX 10, x runs 1 to 8, so
                    // the outer shell never counts.
                    if (px >= 1 && px <= sizeX - 2 && pz >= 1 && pz <= sizeZ - 2) {
                        // Packs x into the high 32 bits and z into the low 32 bits, so each column
                        // has one key no matter how many blocks stack in it.
                        occupied.add(((long) px << 32) | (pz & 0xffffffffL));
                    }
                }
            }

            // Every sculk block in the list also adds here, on top of its palette entry above.
            if (!id.isEmpty() && id.contains("sculk")) m.sculkBlocks++;
            if (isPortalFrameBlock(id)) m.portalFrames++;
            // Base-block matching goes by substring of the path, so minecraft:oak_stairs counts as
            // base through air and minecraft:light_gray_concrete through light.
            if (!id.isEmpty() && !isAirLike(id) && !isBaseBlock(id)) {
                m.uniquePalette.add(id);
            }
            // Loot, command and spawner checks only apply to blocks that carry block entity data
            // in an nbt compound.
            if (b.m_128425_("nbt", 10)) {
                CompoundTag be = b.m_128469_("nbt");
                // A container counts once whether it names a loot table, holds items, or both.
                if (isLootContainer(id)
                        && (be.m_128441_("LootTable") || !be.m_128437_("Items", 10).isEmpty())) {
                    m.lootWithContents++;
                }
                if (id.contains("command_block")) {
                    m.commandBlocks++;
                    String cmd = be.m_128461_("Command").toLowerCase(Locale.ROOT);
                    if (cmd.contains("loot")) m.lootCommandBlocks++;
                    if (cmd.contains("spawner")) m.spawnerCommandBlocks++;
                }
                if ("minecraft:spawner".equals(id)) m.spawners++;
            }
        }
        // Entities from every slice add up; three across a room's slices already make it unique.
        m.entities += nbt.m_128437_("entities", 10).size();

        // Footprints of two or less in either axis have no interior, so such slices leave
        // midOccupancy and sawMidSlice unchanged.
        if (occupied != null && sizeX > 2 && sizeZ > 2) {
            double occ = occupied.size() / (double) ((sizeX - 2) * (sizeZ - 2));
            // The first mid slice replaces the 1.0 start value; later ones keep the lower figure,
            // so one open slice is enough for large.
            m.midOccupancy = m.sawMidSlice ? Math.min(m.midOccupancy, occ) : occ;
            m.sawMidSlice = true;
        }
    }

    /**
     * The empty id from an unresolved state counts as air, so it never adds to occupancy or the
     * palette.
     */
    private static boolean isAirLike(String id) {
        return id.isEmpty()
                || id.endsWith(":air")
                || id.endsWith("cave_air")
                || id.endsWith("structure_void");
    }

    /**
     * Strips the namespace first, so only the block path is matched against the hints.
     */
    private static boolean isBaseBlock(String id) {
        int colon = id.indexOf(':');
        String path = colon >= 0 ? id.substring(colon + 1) : id;
        for (String hint : BASE_PALETTE_HINTS) {
            if (path.contains(hint)) return true;
        }
        return false;
    }

    /**
     * Exact vanilla ids, plus any id ending in shulker_box so every coloured shulker box matches.
     */
    private static boolean isLootContainer(String id) {
        return "minecraft:chest".equals(id)
                || "minecraft:trapped_chest".equals(id)
                || "minecraft:barrel".equals(id)
                || "minecraft:dispenser".equals(id)
                || "minecraft:dropper".equals(id)
                || "minecraft:hopper".equals(id)
                || id.endsWith("shulker_box");
    }

    // --- JSON cache + overrides -------------------------------------------------------------

    private static Map<String, String> readClassesFile() {
        // A missing, unreadable or malformed cache yields an empty or partial map, so the rooms it
        // lacks are scanned as new.
        Map<String, String> result = new HashMap<>();
        if (!Files.isRegularFile(CLASSES_FILE)) return result;
        try (Reader reader = Files.newBufferedReader(CLASSES_FILE, StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            if (root.isJsonObject() && root.getAsJsonObject().has("classes")) {
                readClassMap(root.getAsJsonObject().getAsJsonObject("classes"), result);
            }
        } catch (Exception e) {
            LOGGER.warn("[roomgen] failed reading {} — rescanning all rooms", CLASSES_FILE, e);
        }
        return result;
    }

    /**
     * A missing or unparsable file reads as version 0, which is below the current version and
     * forces both a promotion pass and a rewrite.
     */
    private static int readClassesFileVersion() {
        if (!Files.isRegularFile(CLASSES_FILE)) return 0;
        try (Reader reader = Files.newBufferedReader(CLASSES_FILE, StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            if (root.isJsonObject() && root.getAsJsonObject().has("version")) {
                return root.getAsJsonObject().get("version").getAsInt();
            }
        } catch (Exception e) {
            LOGGER.warn("[roomgen] failed reading version from {}", CLASSES_FILE, e);
        }
        return 0;
    }

    /**
     * Non-primitive array entries are skipped; a read failure returns whatever was collected
     * before it.
     */
    private static Set<String> readPortalRoomsFromFile() {
        Set<String> result = new TreeSet<>();
        if (!Files.isRegularFile(CLASSES_FILE)) return result;
        try (Reader reader = Files.newBufferedReader(CLASSES_FILE, StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            if (!root.isJsonObject() || !root.getAsJsonObject().has("portal_rooms")) return result;
            JsonElement portal = root.getAsJsonObject().get("portal_rooms");
            if (portal.isJsonArray()) {
                for (JsonElement el : portal.getAsJsonArray()) {
                    if (el.isJsonPrimitive()) result.add(el.getAsString());
                }
            }
        } catch (Exception e) {
            LOGGER.warn("[roomgen] failed reading portal_rooms from {}", CLASSES_FILE, e);
        }
        return result;
    }

    /**
     * Overrides win over both cached and freshly scanned classes, since they are applied last to
     * the effective map.
     */
    private static void applyOverrides(Map<String, String> target) {
        if (!Files.isRegularFile(OVERRIDES_FILE)) return;
        try (Reader reader = Files.newBufferedReader(OVERRIDES_FILE, StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            if (root.isJsonObject()) {
                // Entries are gathered into a separate map first, so the target is only changed
                // after the whole object has been read.
                Map<String, String> overrides = new HashMap<>();
                readClassMap(root.getAsJsonObject(), overrides);
                target.putAll(overrides);
            }
        } catch (Exception e) {
            LOGGER.warn("[roomgen] failed reading {} — overrides ignored", OVERRIDES_FILE, e);
        }
    }

    /**
     * Keys are kept exactly as written, so an override must match the room name's case to take
     * effect.
     */
    private static void readClassMap(JsonObject obj, Map<String, String> target) {
        for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
            if (!e.getValue().isJsonPrimitive()) continue;
            // Values are lowercased first, so UNIQUE or Loot are accepted as unique and loot.
            String category = e.getValue().getAsString().toLowerCase(Locale.ROOT);
            if (VALID_CLASSES.contains(category)) {
                target.put(e.getKey(), category);
            }
        }
    }

    /**
     * Receives the scanned map without overrides; the sorted map and set give a stable key order
     * in the written file.
     */
    private static void writeClassesFile(Map<String, String> known, Set<String> portalRoomNames) {
        try {
            Files.createDirectories(SECTORS_DIR);
            JsonObject root = new JsonObject();
            root.addProperty("version", CLASSES_FILE_VERSION);
            root.addProperty("_comment", "Auto-generated by Beltelin Roomgen. Edit room_class_overrides.json instead;"
                    + " classes: beltelin | standard | large | unique | loot | sculked."
                    + " portal_rooms lists layouts with end_portal_frame blocks in NBT (sculk halo anchor)."
                    + " Delete this file to force a full rescan.");
            JsonObject classMap = new JsonObject();
            for (Map.Entry<String, String> e : known.entrySet()) {
                classMap.addProperty(e.getKey(), e.getValue());
            }
            root.add("classes", classMap);
            JsonArray portalArr = new JsonArray();
            for (String room : portalRoomNames) {
                portalArr.add(room);
            }
            root.add("portal_rooms", portalArr);
            // Replaces the whole file in one call; a failure is only logged, and the in-memory
            // snapshots already published stay in use.
            Files.writeString(CLASSES_FILE, GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOGGER.warn("[roomgen] failed writing {}", CLASSES_FILE, e);
        }
    }
}
