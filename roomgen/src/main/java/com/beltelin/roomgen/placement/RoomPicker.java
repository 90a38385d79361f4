/*
 * Chooses the name of the room template to place at one backrooms grid node, using per-sector room
 * lists read once from JSON files under the game directory or, when those are absent, the built-in
 * lists. pickRoom sends sector 8 to a fixed coordinate layout and sector 6 to a three-slot void
 * pattern. Sector 7, in dimensions PoolExitPicker applies to, goes through that picker first, and
 * everything else goes through pickRoomInner. When rarity weighting is on and RoomClassifier has
 * data, a cached cumulative-weight table for the sector is sampled, and each draw is screened by
 * category rules using PlacedRoomRegistry, OnceOnlyCycle and the room names held by neighboring
 * block entities; otherwise a uniform pick avoids repeating a touching room. Three static caches
 * (lists, weighted tables, placeability) are shared by all callers and persist until clearAll or
 * invalidateWeightedTables empties them.
 */
package com.beltelin.roomgen.placement;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.beltelin.roomgen.compat.PoolExitPicker;
import com.beltelin.roomgen.config.RoomgenConfig;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.fml.loading.FMLPaths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Decides which beltelin room template a backrooms lattice node places, reading the
 * authored room lists from {@code kubejs/config/sectors/*.json}. Falls back to the built-in
 * lists below if those files aren't present yet.
 */
public final class RoomPicker {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Resolved once when the class loads; each list named X is read from X.json in this folder.
     */
    private static final Path SECTORS_DIR = FMLPaths.GAMEDIR.get().resolve("kubejs/config/sectors");

    /**
     * Keyed by list base name such as sector2 or common_rooms, and holds whatever was resolved,
     * built-in fallbacks included, so a JSON file added later is not seen until clearAll.
     */
    private static final Map<String, List<String>> LIST_CACHE = new ConcurrentHashMap<>();
    /**
     * Keyed by sector number and filled lazily by buildWeightedTable; config weights are baked in
     * when a table is built, so weight changes only apply after a cache clear.
     */
    private static final Map<Integer, WeightedTable> WEIGHTED_CACHE = new ConcurrentHashMap<>();
    /** Cached placeability per room name; cleared by {@link #clearAll()} and {@link #invalidateWeightedTables()}. */
    private static final Map<String, Boolean> PLACEABLE_CACHE = new ConcurrentHashMap<>();

    /**
     * Number of uniform draws pickRoomInner makes before settling for its first placeable choice,
     * even if that choice repeats a neighbor.
     */
    private static final int PICK_ATTEMPTS = 4;

    // ---------------------------------------------------------------------
    // Built-in fallback tables.
    // Used only when the matching JSON file is missing/unreadable.
    // ---------------------------------------------------------------------

    private static final List<String> FALLBACK_COMMON = List.of(
            "bedrock1", "3_way", "6_pillars", "bamboo_room", "banana", "base_room", "blue_cube",
            "cannonballs", "cardboard_castle", "cardboard_house", "chair_pillars", "connected_cross",
            "corridor", "corridor2", "cross_section", "weird_chair", "empty_pool", "empty_pool2",
            "eye_pit", "grass_table", "hanging_sign", "huge_1", "huge_2", "huge_3", "huge_4",
            "huge_hidden", "large_cross", "logic", "long_gap", "long_kitchen", "long_stairs",
            "mail_room", "main_cross_1", "main_cross_2", "main_cross_3", "main_cross_4", "main_cross_5",
            "main_cross_6", "meteor_3", "moist", "moyai", "origin", "pillars", "piss_room", "plate_room",
            "reception", "reception2", "red_carpet", "red_chair", "ring_open", "rings",
            "rotating_chair", "scale", "secret_error", "semi_hiden", "sofa_pillars", "stairs",
            "stop_wall", "sugar_cube", "toaster_trap", "toilet", "vending_machine", "trampoline_jump",
            "trampoline", "tree", "up_down", "vending_machine", "wallpaper", "wallpaper2",
            "dance_music", "padded_bird", "sunset", "corridor3");
    private static final List<String> FALLBACK_COMMUNITY = List.of(
            "flooded_hall_vinoren", "polychromatizen1", "zanodarceilingv1", "wenbell_straftat_backrooms_02",
            "wenbell_straftat_backrooms_01", "thegroovysloth9", "thegroovysloth3", "thegroovysloth",
            "office_sib315", "n0tquitenull_sk8p4rk", "mars_xoxoxo", "ldanvil_corridor_ring",
            "l1minalspace_musuem", "l1minalspace_bookstore1.2", "itsevelyn_ender_drain",
            "itsevelyn_certus_meteor", "blueduck_hotel_junction", "gecco_testchamber00",
            "cyansoup_suburb_intersection", "cyansoup_ruinedsmeltery");
    /**
     * Used for sector 0 and for any sector number getSectorList has no case for.
     */
    private static final List<String> FALLBACK_SECTOR0 = List.of(
            "zero1", "zero2", "zero3", "zero4", "zero5", "zero6", "zero7");
    private static final List<String> FALLBACK_SECTOR3 = List.of("void2");
    private static final List<String> FALLBACK_SECTOR4 = List.of("void4");
    private static final List<String> FALLBACK_SECTOR5 = List.of("void3");
    private static final List<String> FALLBACK_SECTOR6 = List.of("base_void", "void5");
    /**
     * Not a sector list on its own: buildFallbackSector2 appends it after the common list and
     * before the community list.
     */
    private static final List<String> FALLBACK_SECTOR2_EXTRA = List.of(
            "condoslime", "ceilling_nest", "creeper_room", "empty", "end_room", "husk_overpass",
            "husk_room", "long_stairs_sculk", "oil_drop", "oil_drop2", "pitfalls", "ravager_staircase",
            "seige_1", "seige_2", "seige_3", "seige_4", "semi_hiden_sculk", "silicon", "spider_fridge",
            "spider_oil", "spider_pit", "spider_ramp", "spider_shaft", "spider_trench", "strange_hole",
            "the_pit", "traffic_hole", "water_depth", "amethyst_1", "amethyst_2", "soap_box", "warden",
            "herobrine_1", "herobrine_2", "bedrock2", "husk_cross1", "husk_cross2", "husk_cross3",
            "husk_cross4", "husk_cross5", "husk_cross6", "stair_cross", "escalate_1", "escalate_2",
            "pink_ravager");
    private static final List<String> FALLBACK_SECTOR7 = List.of(
            "poolrooms_zanodar_t-junctiondeeppool_1_v1", "poolrooms_zanodar_t-junction_2_v4",
            "poolrooms_zanodar_t-junction_1_v4", "poolrooms_wenbell_bridges_1_v2",
            "poolrooms_wenbell_babel_1_v2", "poolrooms_markaabo_originaltwist_empty_pool2_v1",
            "poolrooms_markaabo_originaltwist_empty_pool_v1", "poolrooms_markaabo_mapoolpicchu_1_v4",
            "poolrooms_markaabo_lockerarea_1_v1", "zanodar_poolrooms_smallcylinder_1_v1",
            "zanodar_poolrooms_t-junctionlow_1_v2", "markaabo_poolrooms_centerstairs_1_v1",
            "markaabo_poolrooms_doorwayshigh_1_v1", "markaabo_poolrooms_doorwayslow_2_v1",
            "markaabo_poolrooms_infinity_1_v1", "markaabo_poolrooms_lockerroomcorridor_1_v1",
            "wenbell_poolrooms_4waypit_1_v1", "wenbell_poolrooms_antechamber_1_v1",
            "wenbell_poolrooms_corridor_1_v1", "wenbell_poolrooms_corridor_2_v1",
            "wenbell_poolrooms_corridor_3_v1", "wenbell_poolrooms_pinwheel_1_v1", "pool_eye",
            "pool_corridor", "pool_ballpit", "pool_drowned_cliff", "base_pool", "pool_press",
            "pool_3_way_sculked", "pool_3_way", "pool_coridors", "pillarfall_pool", "starting_pool",
            "pool_4_way", "pool_inverted_stair", "pool_sky_stairs", "pool_gold_shrine",
            "pool_me_controler", "pool_chair_gathering", "pool_guardianfall", "pool_fall_hole",
            "pool_spider_pit", "pool_sculked_4_way", "pool_heaven", "pool_sky_cube", "pool_cobble_house",
            "pool_cake", "pool_silver_pools");
    /**
     * Room for the middle slot of each sector 6 triplet; it and both sentinels are excluded from
     * the random sector 6 pool.
     */
    private static final String NEST_ROOM = "void5";
    private static final String SENTINEL_A = "void6_sentinel_a";
    private static final String SENTINEL_B = "void6_sentinel_b";
    /**
     * Second choice for any sector 6 node whose own slot room has no placeable template.
     */
    private static final String VOID_FILLER_ROOM = "base_void";

    /** Working grid granularity: one mathematical backrooms room every {@value} blocks on each axis. */
    private static final int GRID_SPACING = 46;

    private RoomPicker() {
    }

    /**
     * Picks the room for one backrooms grid node. Sector 6 uses a lateral 3-slot pattern:
     * side slot A / nest core / side slot B — each side slot favors its void sentinel, with
     * {@code void5} on the nest slot before generic void fill.
     */
    public static String pickRoom(ServerLevel level, int sector, int nodeX, int nodeY, int nodeZ) {
        // Sector 8 skips the lists, the caches and the template check entirely; the result depends
        // only on the node's x and z.
        if (sector == 8) {
            return pickRoomForge(nodeX, nodeZ);
        }
        if (sector == 6) {
            return pickSector6Room(level, nodeX, nodeY, nodeZ);
        }
        // Dimension id as text, such as backrooms:poolrooms, used to ask PoolExitPicker whether it
        // handles this dimension.
        String dimId = level.m_46472_().m_135782_().toString();
        if (sector == 7 && PoolExitPicker.appliesTo(dimId)) {
            // The supplier lets PoolExitPicker fall back to the ordinary pick itself; whatever it
            // returns must still name a placeable template to be used.
            String placed = PoolExitPicker.pick(level, nodeX, nodeZ,
                    () -> pickRoomInner(level, sector, nodeX, nodeY, nodeZ));
            if (placed != null && !placed.isEmpty() && templateExists(level, placed)) {
                return placed;
            }
        }
        // Reached when the pool picker does not apply or gave a null, empty or unplaceable name;
        // this is a fresh, independent pick.
        return pickRoomInner(level, sector, nodeX, nodeY, nodeZ);
    }

    private static String pickRoomInner(ServerLevel level, int sector, int nodeX, int nodeY, int nodeZ) {
        // Weighted path first; an empty result (empty table, or no beltelin room drawn at the end)
        // drops to the plain list pick below.
        if (RoomgenConfig.RARITY_WEIGHTING.get() && RoomClassifier.hasData()) {
            String weighted = pickWeighted(level, sector, nodeX, nodeY, nodeZ);
            if (!weighted.isEmpty()) {
                return weighted;
            }
        }
        List<String> list = getSectorList(sector);
        if (list.isEmpty()) return "";

        // Rooms in the eight touching nodes; a pick equal to one of them is used only if no
        // attempt finds something different.
        Set<String> neighborRooms = collectImmediateNeighborRooms(level, nodeX, nodeY, nodeZ);
        String fallback = null;

        for (int attempt = 0; attempt < PICK_ATTEMPTS; attempt++) {
            // Uniform draw; the entry may be a #common_rooms or #community_rooms token, which
            // resolveToken expands with a second draw.
            String raw = list.get(level.f_46441_.m_188503_(list.size()));
            String chosen = resolveToken(level, raw);
            if (chosen == null || chosen.isEmpty()) continue;
            if (!templateExists(level, chosen)) continue;
            // Keep the first placeable name so the node is not left empty just because every draw
            // matched a neighbor. With corridor next door, draws corridor, corridor, stairs return
            // stairs; four corridor draws return corridor.
            if (fallback == null) {
                fallback = chosen;
            }
            if (!neighborRooms.contains(chosen)) {
                return chosen;
            }
        }
        if (fallback != null) {
            return fallback;
        }
        // Empty only when none of the four draws named a placeable template.
        return "";
    }

    /**
     * Phase within a lateral triplet: 0 = side A, 1 = nest core, 2 = side B.
     * Uses the working 46-block grid.
     */
    private static int tripletSlot(int nodeX, int nodeZ, int worldCenter) {
        // Grid cell indices relative to the world center; floorDiv keeps cells correct on the
        // negative side, so block offset -1 is cell -1, not 0.
        int gx = Math.floorDiv(nodeX - worldCenter, GRID_SPACING);
        int gz = Math.floorDiv(nodeZ - worldCenter, GRID_SPACING);
        // The lateral index runs along the axis the node is not mainly offset on, with ties taking
        // gz. For gx=2, gz=1 it is 1, so floorMod(2,3)=2 is side B. At the center both are 0,
        // giving slot 1, the nest core. For gz=-1 the slot is 0, side A.
        int lateral = Math.abs(gx) >= Math.abs(gz) ? gz : gx;
        return Math.floorMod(lateral + 1, 3);
    }

    /** Middle slot of the lateral triplet — the nest core. */
    private static boolean isNestSlot(int nodeX, int nodeZ, int worldCenter) {
        return tripletSlot(nodeX, nodeZ, worldCenter) == 1;
    }

    /**
     * Which void sentinel belongs on this slot — A on side slot 0, B on the other side slot.
     */
    private static String pickSideSentinel(int nodeX, int nodeZ, int worldCenter) {
        // Only called for slots 0 and 2, so any slot other than 0 means side B.
        return tripletSlot(nodeX, nodeZ, worldCenter) == 0
                ? SENTINEL_A
                : SENTINEL_B;
    }

    private static String pickSector6Room(ServerLevel level, int nodeX, int nodeY, int nodeZ) {
        String dimId = level.m_46472_().m_135782_().toString();
        // Slots are measured from this dimension's world center, so the same node coordinates may
        // fall in different slots in different dimensions.
        int worldCenter = RoomGridMath.getWorldCenter(dimId);
        int slot = tripletSlot(nodeX, nodeZ, worldCenter);

        // Fallback order for every slot: its own room (void5 or its side sentinel), then
        // base_void, then a random placeable sector 6 entry other than void5 and the sentinels.
        if (slot == 1) {
            if (templateExists(level, NEST_ROOM)) {
                return NEST_ROOM;
            }
        } else {
            String sentinel = pickSideSentinel(nodeX, nodeZ, worldCenter);
            if (templateExists(level, sentinel)) {
                return sentinel;
            }
        }
        if (templateExists(level, VOID_FILLER_ROOM)) {
            return VOID_FILLER_ROOM;
        }

        // Reached only when base_void has no template, so base_void cannot enter the pool either.
        List<String> sector6 = getSectorList(6);
        List<String> pool = new ArrayList<>(sector6.size());
        for (String raw : sector6) {
            String n = resolveToken(level, raw);
            if (n != null && !n.isEmpty() && templateExists(level, n)
                    && !NEST_ROOM.equals(n) && !SENTINEL_A.equals(n)
                    && !SENTINEL_B.equals(n)) {
                pool.add(n);
            }
        }
        if (pool.isEmpty()) {
            // For a side slot, void5 may still exist and serves as the last resort; for the nest
            // slot it already failed above, so the result is empty.
            return templateExists(level, NEST_ROOM) ? NEST_ROOM : "";
        }
        return pool.get(level.f_46441_.m_188503_(pool.size()));
    }

    public static String pickRoomForge(int x, int z) {
        // Checks run in order, so the starting cells (0,0) and (46,0) must come before the column
        // rules x==0 and x==46 that would otherwise claim them; for example (46,92) gives
        // room_forge_outer_wall.
        if (x == 0 && z == 0) {
            return "room_forge_starting1";
        }
        if (x == 46 && z == 0) {
            return "room_forge_starting2";
        }  
        if (x == 0) {
            return "room_forge_inner_wall";
        }    
        if (x == 46) {
            return "room_forge_outer_wall";
        }  
        // Only four fixed cells on the x=92 and x=138 columns are named; every other coordinate,
        // such as (92,92), returns the name nothing.
        if (x == 92 && z == 0) {
            return "room_forge_empty_room";
        }
        if (x == 92 && z == -46) {
            return "room_forge_empty_room_left_side"; 
        }
        if (x == 92 && z == 46) {
            return "room_forge_empty_room_right_side";
        }
        if (x == 138 && z == 0) {
            return "room_forge_empty_room_back_side"; 
        }

        return "nothing";
    }
    /** Call after reload so the next pick re-reads the authored lists. */
    public static void clearAll() {
        // Also drops the list cache, so the JSON files are re-read and fallbacks re-chosen on the
        // next pick.
        LIST_CACHE.clear();
        WEIGHTED_CACHE.clear();
        PLACEABLE_CACHE.clear();
    }

    /**
     * Keeps the loaded lists but forces weighted tables to be rebuilt with current weights and
     * classifier data, and placeability to be rechecked.
     */
    public static void invalidateWeightedTables() {
        WEIGHTED_CACHE.clear();
        PLACEABLE_CACHE.clear();
    }

    // -------------------------------------------------------------------------
    // Weighted / rarity path
    // -------------------------------------------------------------------------

    private static String pickWeighted(ServerLevel level, int sector, int nodeX, int nodeY, int nodeZ) {
        // Built once per sector and reused; an empty table means no listed room had a positive
        // weight.
        WeightedTable table = WEIGHTED_CACHE.computeIfAbsent(sector, RoomPicker::buildWeightedTable);
        if (table.isEmpty()) return "";
        BlockPos nodePos = new BlockPos(nodeX, nodeY, nodeZ);

        // Beside a portal room a sculked room is preferred, with no rarity checks; if none is
        // drawn, the normal path continues.
        if (isAdjacentToPortalRoom(level, nodePos)) {
            String portal = pickFromCategory(level, table, nodePos, "sculked", true);
            if (!portal.isEmpty()) {
                return portal;
            }
        }

        // neighbors starts null and is filled, with reach from DEDUP_RADIUS, only the first time a
        // non-beltelin room is drawn; beltelin draws are checked against the immediate set only.
        Set<String> immediate = collectImmediateNeighborRooms(level, nodeX, nodeY, nodeZ);
        Set<String> neighbors = null;

        // Up to 24 weighted draws; draws without a placeable template are skipped but still use up
        // an attempt.
        for (int attempt = 0; attempt < 24; attempt++) {
            String name = table.pick(level.f_46441_);
            if (!templateExists(level, name)) continue;
            String cat = RoomClassifier.category(name);
            if (!"beltelin".equals(cat) && neighbors == null) {
                neighbors = collectNeighborRooms(level, nodeX, nodeY, nodeZ,
                        RoomgenConfig.DEDUP_RADIUS.get());
            }
            if (passesRarityFilters(level, nodePos, name, cat, neighbors, immediate)) {
                return name;
            }
        }

        // After 24 rejected draws, any beltelin room is accepted with no filters; the result is
        // empty if none appears in 8 more draws.
        return pickBeltelinFallback(level, table, nodeX, nodeY, nodeZ);
    }

    private static boolean passesRarityFilters(ServerLevel level, BlockPos nodePos, String name,
                                                 String cat, Set<String> neighbors,
                                                 Set<String> immediate) {
        PlacedRoomRegistry reg = PlacedRoomRegistry.INSTANCE;
        ResourceKey<Level> dim = level.m_46472_();
        // Only the poolrooms dimension uses the registry-based once-only rules; other dimensions
        // go through OnceOnlyCycle instead.
        boolean isPoolrooms = "backrooms:poolrooms".equals(dim.m_135782_().toString());

        // Each special category returns inside its own branch, so the neighbor repeat checks at
        // the end apply only to other categories, such as beltelin and standard.
        if ("unique".equals(cat)) {
            // pool_exit, compared by canonical name, skips the once-only rules and needs only
            // unique-class spacing.
            if ("pool_exit".equals(PlacedRoomRegistry.canonicalRoomName(name))) {
                if (reg.isClassTooClose(nodePos, dim, "unique",
                        RoomgenConfig.UNIQUE_MIN_SPACING_NODES.get())) {
                    return false;
                }
                return true;
            }
            if (isPoolrooms) {
                // The registry rule applies only with UNIQUE_ONCE_ONLY on; with it off, a unique
                // room may repeat in poolrooms, subject to spacing.
                if (RoomgenConfig.UNIQUE_ONCE_ONLY.get() && reg.hasRoomInDimension(dim, name)) {
                    return false;
                }
            } else if (!OnceOnlyCycle.INSTANCE.canPlace(dim, name)) {
                return false;
            }
            if (reg.isClassTooClose(nodePos, dim, "unique",
                    RoomgenConfig.UNIQUE_MIN_SPACING_NODES.get())) {
                return false;
            }
            return true;
        }
        if ("loot".equals(cat)) {
            if (isPoolrooms) {
                if (RoomgenConfig.LOOT_ONCE_ONLY.get() && reg.hasRoomInDimension(dim, name)) {
                    return false;
                }
            } else if (!OnceOnlyCycle.INSTANCE.canPlace(dim, name)) {
                return false;
            }
            if (reg.isClassTooClose(nodePos, dim, "loot",
                    RoomgenConfig.LOOT_MIN_SPACING_NODES.get())) {
                return false;
            }
            return true;
        }
        if ("large".equals(cat)) {
            if (reg.isClassTooClose(nodePos, dim, "large",
                    RoomgenConfig.LARGE_MIN_SPACING_NODES.get())) {
                return false;
            }
            return true;
        }
        if ("sculked".equals(cat)) {
            // A sculked room touching a portal room is always accepted, whatever the spacing
            // settings.
            if (isAdjacentToPortalRoom(level, nodePos)) {
                return true;
            }
            int sculkedMin = RoomgenConfig.SCULKED_MIN_SPACING_NODES.get();
            // A spacing setting of 0 also disables the direct-neighbor check, and the registry
            // spacing call then gets 0 as its limit.
            if (sculkedMin > 0 && hasSculkedNeighbor(level, nodePos)) {
                return false;
            }
            if (reg.isClassTooClose(nodePos, dim, "sculked", sculkedMin)) {
                return false;
            }
            return true;
        }
        // Repeating a touching neighbor is rejected for every remaining category; only standard
        // rooms are also checked against the wider set. That set is null when called from
        // pickFromCategory, so the check then passes.
        if (immediate != null && immediate.contains(name)) {
            return false;
        }
        if ("standard".equals(cat) && neighbors != null && neighbors.contains(name)) {
            return false;
        }
        return true;
    }

    private static String pickBeltelinFallback(ServerLevel level, WeightedTable table,
                                                 int nodeX, int nodeY, int nodeZ) {
        for (int attempt = 0; attempt < 8; attempt++) {
            String name = table.pick(level.f_46441_);
            if (!templateExists(level, name)) continue;
            if ("beltelin".equals(RoomClassifier.category(name))) {
                return name;
            }
        }
        return "";
    }

    private static WeightedTable buildWeightedTable(int sector) {
        // The insertion-ordered set expands both tokens and drops duplicates, so a room listed
        // both directly and through a token gets a single weight.
        Set<String> seen = new LinkedHashSet<>();
        for (String raw : getSectorList(sector)) {
            if ("#common_rooms".equals(raw)) {
                seen.addAll(getList("common_rooms", FALLBACK_COMMON));
            } else if ("#community_rooms".equals(raw)) {
                seen.addAll(getList("community_rooms", FALLBACK_COMMUNITY));
            } else if (!raw.isEmpty()) {
                seen.add(raw);
            }
        }
        List<String> names = new ArrayList<>(seen.size());
        List<Integer> weights = new ArrayList<>(seen.size());
        long total = 0L;
        for (String name : seen) {
            String cat = RoomClassifier.category(name);
            int w = weightFor(cat);
            // Rooms whose category weight is 0 or less are left out of the table.
            if (w <= 0) continue;
            names.add(name);
            weights.add(w);
            total += w;
        }
        if (names.isEmpty() || total <= 0L) {
            return WeightedTable.EMPTY;
        }
        // Running sums, for example weights 3, 1, 2 give [3, 4, 6] with a total of 6.
        int[] cumulative = new int[names.size()];
        int sum = 0;
        for (int i = 0; i < names.size(); i++) {
            sum += weights.get(i);
            cumulative[i] = sum;
        }
        LOGGER.info("[roomgen] sector {} weighted room table: {} rooms, total weight {}",
                sector, names.size(), sum);
        return new WeightedTable(names.toArray(new String[0]), cumulative);
    }

    private static int weightFor(String category) {
        return switch (category) {
            case "beltelin" -> RoomgenConfig.WEIGHT_BELTELIN.get();
            case "standard" -> RoomgenConfig.WEIGHT_STANDARD.get();
            case "loot" -> RoomgenConfig.WEIGHT_LOOT.get();
            case "large" -> RoomgenConfig.WEIGHT_LARGE.get();
            case "unique" -> RoomgenConfig.WEIGHT_UNIQUE.get();
            case "sculked" -> RoomgenConfig.WEIGHT_SCULKED.get();
            // Any category not named above is weighted as standard.
            default -> RoomgenConfig.WEIGHT_STANDARD.get();
        };
    }

    private static String pickFromCategory(ServerLevel level, WeightedTable table,
                                            BlockPos nodePos, String wanted,
                                            boolean skipRarityCheck) {
        // Up to 32 draws from the whole table, discarding other categories; a category that is
        // rare in the table may yield nothing.
        for (int attempt = 0; attempt < 32; attempt++) {
            String name = table.pick(level.f_46441_);
            if (!templateExists(level, name)) continue;
            if (!wanted.equals(RoomClassifier.category(name))) continue;
            if (skipRarityCheck) {
                return name;
            }
            if (passesRarityFilters(level, nodePos, name, wanted, null, null)) {
                return name;
            }
        }
        return "";
    }

    private static boolean isAdjacentToPortalRoom(ServerLevel level, BlockPos nodePos) {
        // Radius 1 reads only the four cardinal neighbors' block entities.
        Set<String> nearby = collectNeighborRooms(level, nodePos.m_123341_(), nodePos.m_123342_(),
                nodePos.m_123343_(), 1);
        for (String name : nearby) {
            if (RoomClassifier.isPortalRoom(name)) {
                return true;
            }
        }
        ResourceKey<Level> dim = level.m_46472_();
        // Also checks registered placements. A Manhattan XZ distance of at most 46 on this grid
        // means the same node or a cardinal neighbor; diagonal anchors are 92 away and do not
        // count.
        for (PlacedRoomRegistry.Entry e : PlacedRoomRegistry.INSTANCE.allInDimension(dim)) {
            if (!RoomClassifier.isPortalRoom(e.roomName())) continue;
            if (manhattanXZ(e.anchor(), nodePos) <= GRID_SPACING) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasSculkedNeighbor(ServerLevel level, BlockPos nodePos) {
        Set<String> nearby = collectNeighborRooms(level, nodePos.m_123341_(), nodePos.m_123342_(),
                nodePos.m_123343_(), 1);
        for (String name : nearby) {
            if ("sculked".equals(RoomClassifier.category(name))) {
                return true;
            }
        }
        ResourceKey<Level> dim = level.m_46472_();
        for (PlacedRoomRegistry.Entry e : PlacedRoomRegistry.INSTANCE.allInDimension(dim)) {
            // Registry names are canonicalized before being classified here.
            if (!"sculked".equals(RoomClassifier.category(
                    PlacedRoomRegistry.canonicalRoomName(e.roomName())))) continue;
            if (manhattanXZ(e.anchor(), nodePos) <= GRID_SPACING) {
                return true;
            }
        }
        return false;
    }

    private static int manhattanXZ(BlockPos a, BlockPos b) {
        // Ignores Y, so a room at the same XZ on another level counts as distance 0.
        return Math.abs(a.m_123341_() - b.m_123341_()) + Math.abs(a.m_123343_() - b.m_123343_());
    }

    /**
     * Pairs each room with a running sum, where cumulative[i] is the total weight of rooms 0
     * through i and the last entry is the table total.
     */
    private static final class WeightedTable {
        /**
         * Has zero-length arrays, so pick would index cumulative[-1]; callers check isEmpty before
         * picking.
         */
        static final WeightedTable EMPTY = new WeightedTable(new String[0], new int[0]);
        private final String[] rooms;
        private final int[] cumulative;

        WeightedTable(String[] rooms, int[] cumulative) {
            this.rooms = rooms;
            this.cumulative = cumulative;
        }

        boolean isEmpty() {
            return rooms.length == 0;
        }

        String pick(RandomSource rng) {
            int total = cumulative[cumulative.length - 1];
            int roll = rng.m_188503_(total);
            int lo = 0;
            int hi = cumulative.length - 1;
            // Binary search for the first index whose running sum exceeds the roll. With [3, 4,
            // 6], rolls 0 to 2 pick index 0, roll 3 picks index 1 and rolls 4 to 5 pick index 2,
            // so each room's chance is its weight divided by the total.
            while (lo < hi) {
                int mid = (lo + hi) >>> 1;
                if (cumulative[mid] <= roll) {
                    lo = mid + 1;
                } else {
                    hi = mid;
                }
            }
            return rooms[lo];
        }
    }

    /**
     * Expands #common_rooms or #community_rooms into one uniformly drawn member of that list, or
     * empty if the list is empty; any other entry is returned unchanged.
     */
    private static String resolveToken(ServerLevel level, String chosen) {
        if ("#common_rooms".equals(chosen)) {
            List<String> common = getList("common_rooms", FALLBACK_COMMON);
            return common.isEmpty() ? "" : common.get(level.f_46441_.m_188503_(common.size()));
        }
        if ("#community_rooms".equals(chosen)) {
            List<String> community = getList("community_rooms", FALLBACK_COMMUNITY);
            return community.isEmpty() ? "" : community.get(level.f_46441_.m_188503_(community.size()));
        }
        return chosen;
    }

    /**
     * Sector 1 without its own file falls back to the common list; any number without a case
     * shares the sector0 list.
     */
    private static List<String> getSectorList(int sector) {
        return switch (sector) {
            case 1 -> getList("sector1", () -> getList("common_rooms", FALLBACK_COMMON));
            case 2 -> getList("sector2", RoomPicker::buildFallbackSector2);
            case 3 -> getList("sector3", FALLBACK_SECTOR3);
            case 4 -> getList("sector4", FALLBACK_SECTOR4);
            case 5 -> getList("sector5", FALLBACK_SECTOR5);
            case 6 -> getList("sector6", FALLBACK_SECTOR6);
            case 7 -> getList("sector7", FALLBACK_SECTOR7);
            default -> getList("sector0", FALLBACK_SECTOR0);
        };
    }

    /**
     * Holds expanded names rather than tokens, in the order common, extra, community; duplicates
     * are kept, which raises their chance in a uniform pick.
     */
    private static List<String> buildFallbackSector2() {
        List<String> s = new ArrayList<>(getList("common_rooms", FALLBACK_COMMON));
        s.addAll(FALLBACK_SECTOR2_EXTRA);
        s.addAll(getList("community_rooms", FALLBACK_COMMUNITY));
        return List.copyOf(s);
    }

    private static List<String> getList(String name, List<String> fallback) {
        return getList(name, () -> fallback);
    }

    /**
     * Not synchronized: two threads may both load the same list and the last put wins. A fallback
     * result is cached too, so later file changes need clearAll.
     */
    private static List<String> getList(String name, Supplier<List<String>> fallback) {
        List<String> cached = LIST_CACHE.get(name);
        if (cached != null) {
            return cached;
        }
        // null means a missing, malformed or empty file, and each of these uses the fallback.
        List<String> loaded = readRoomsJson(name);
        if (loaded == null) {
            loaded = fallback.get();
        }
        LIST_CACHE.put(name, loaded);
        return loaded;
    }

    /**
     * Expects an object with a rooms array, such as {"rooms": ["corridor", "#common_rooms"]};
     * non-primitive entries are skipped, and numbers or booleans become their string form.
     */
    private static List<String> readRoomsJson(String name) {
        Path file = SECTORS_DIR.resolve(name + ".json");
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            if (!root.isJsonObject()) {
                return null;
            }
            JsonObject obj = root.getAsJsonObject();
            if (!obj.has("rooms") || !obj.get("rooms").isJsonArray()) {
                return null;
            }
            JsonArray arr = obj.getAsJsonArray("rooms");
            List<String> out = new ArrayList<>(arr.size());
            for (JsonElement e : arr) {
                if (e.isJsonPrimitive()) {
                    out.add(e.getAsString());
                }
            }
            return out.isEmpty() ? null : List.copyOf(out);
        } catch (Exception ex) {
            // Any read or parse failure is logged and then treated like a missing file.
            LOGGER.warn("[roomgen] failed reading {} — using built-in table", file, ex);
            return null;
        }
    }

    /**
     * Cached by name alone, so the first level that asks decides the answer for every level until
     * a cache clear.
     */
    private static boolean templateExists(ServerLevel level, String roomName) {
        Boolean cached = PLACEABLE_CACHE.get(roomName);
        if (cached != null) {
            return cached;
        }
        boolean ok = computePlaceable(level, roomName);
        PLACEABLE_CACHE.put(roomName, ok);
        return ok;
    }

    /**
     * A slice room is only placeable if {@code slice1} has the template AND copies
     * exist at the same names under slice2–slice4 ({@code slice#/roomname}).
     * Unsliced names are still accepted (e.g. {@code backrooms:void5}).
     */
    private static boolean computePlaceable(ServerLevel level, String roomName) {
        // When slice1 exists, slice2 to slice4 must all exist too; a partial set is rejected
        // without trying the unsliced name.
        ResourceLocation slice1 = new ResourceLocation("backrooms", "slice1/" + roomName);
        if (StructureLoader.loadTemplate(level, slice1).isPresent()) {
            for (int slice = 2; slice <= 4; slice++) {
                ResourceLocation sliceTemplate = new ResourceLocation("backrooms", "slice" + slice + "/" + roomName);
                if (StructureLoader.loadTemplate(level, sliceTemplate).isEmpty()) {
                    return false;
                }
            }
            return true;
        }
        // Only tried when slice1 is absent.
        ResourceLocation legacy = new ResourceLocation("backrooms", roomName);
        return StructureLoader.loadTemplate(level, legacy).isPresent();
    }

    private static Set<String> collectNeighborRooms(ServerLevel level, int x, int y, int z) {
        return collectNeighborRooms(level, x, y, z, 1);
    }

    /** The eight touching neighbors, cardinal and diagonal, at {@link #GRID_SPACING}. */
    private static Set<String> collectImmediateNeighborRooms(ServerLevel level, int x, int y, int z) {
        Set<String> found = new HashSet<>();
        int[][] dirs = {
                {-GRID_SPACING, 0},
                {GRID_SPACING, 0},
                {0, -GRID_SPACING},
                {0, GRID_SPACING},
                {-GRID_SPACING, -GRID_SPACING},
                {-GRID_SPACING, GRID_SPACING},
                {GRID_SPACING, -GRID_SPACING},
                {GRID_SPACING, GRID_SPACING}
        };
        // Uses the node's own y; only positions that pass the level check and hold a block entity
        // contribute.
        for (int[] d : dirs) {
            BlockPos pos = new BlockPos(x + d[0], y, z + d[1]);
            if (!level.m_46805_(pos)) continue;
            BlockEntity be = level.m_7702_(pos);
            if (be == null) continue;
            // Takes the room string nested under the data key of the block entity's tag data;
            // empty names are ignored.
            String room = be.m_187482_().m_128469_("data").m_128461_("room");
            if (!room.isEmpty()) {
                found.add(room);
            }
        }
        return found;
    }

    /**
     * Returns the set of room names already placed in the four cardinal neighbors
     * within {@code radius} nodes (multiples of {@value #GRID_SPACING} blocks).
     */
    private static Set<String> collectNeighborRooms(ServerLevel level, int x, int y, int z, int radius) {
        Set<String> found = new HashSet<>();
        int s = GRID_SPACING;
        int[][] dirs = {
                {-s, 0},
                {s, 0},
                {0, -s},
                {0, s}
        };
        for (int[] d : dirs) {
            // Walks each cardinal direction step by step up to radius nodes; radius 2 checks 8
            // positions, at 46 and 92 blocks, and diagonals are never checked.
            for (int step = 1; step <= radius; step++) {
                int dx = d[0] * step;
                int dz = d[1] * step;
                BlockPos pos = new BlockPos(x + dx, y, z + dz);
                if (!level.m_46805_(pos)) continue;
                BlockEntity be = level.m_7702_(pos);
                if (be == null) continue;
                String room = be.m_187482_().m_128469_("data").m_128461_("room");
                if (!room.isEmpty()) {
                    found.add(room);
                }
            }
        }
        return found;
    }
}
