package com.beltelin.roomgen.placement;

import com.beltelin.roomgen.BeltelinRoomgen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/** Vast room slice builder using the 47×12×47 slice footprint.
 *
 *  <p>A vast room reuses the four base slices of a base room and adds extra slices
 *  above and/or below it. The {@link VastType} controls which way the stack grows:
 *
 *  <ul>
 *    <li>{@link VastType#UP}:       open ceiling at slice4, plain slices above, base ceiling on top.
 *    <li>{@link VastType#DOWN}:     open floor at slice1, plain subfloors below, base floor at the bottom.
 *    <li>{@link VastType#BOTH}:     open floor and open ceiling, extra slices above and below.
 *    <li>{@link VastType#COLUMNS}:  like UP, with column slices above.
 *    <li>{@link VastType#WALKWAY}:  like UP, with a walkway slice first and plain slices after it.
 *  </ul>
 */
public final class VastRoomGenerator {

    /**
     * BOTH counts as stacking both up and down. COLUMNS and WALKWAY stack up only.
     */
    public enum VastType {
        UP,        // extra slices above
        DOWN,      // extra subfloors below
        BOTH,      // extra slices above and below
        COLUMNS,   // extra slices above with a 3×3 grid of columns
        WALKWAY    // extra slices above, the first with a perimeter walkway
    }

    // ── Block palette ───────────────────────────────────────────────
    static final String BEDROCK         = "minecraft:bedrock";
    static final String WALLPAPER       = "kubejs:wallpaper1";
    static final String CARPET          = "kubejs:carpet";
    static final String CEILING         = "kubejs:ceilling";
    static final String CEILING_LAMP    = "kubejs:ceilling_lamp";
    static final String AIR             = "minecraft:air";

    // Vanilla light block used as an invisible light source.
    // BlockState property `level` (0-15) controls emission intensity; 15 = full.
    static final String LIGHT_15        = "minecraft:light";
    static final Map<String, String> LIGHT_PROPS = Map.of("level", "15");

    /**
     * Equals SIZE minus the two border cells.
     */
    private static final int INNER       = 45;              // interior width inside the border
    static final int SIZE        = 47;              // grid width/depth
    static final int SLICE_H     = 12;              // Y footprint per slice

    private VastRoomGenerator() {}

    /** Builds and injects all slice templates for a vast room and returns its name,
     *  or an empty string if a base slice of {@code baseRoom} is unavailable.
     *  Slices are stored under "slice{N}/{vastName}" and "subfloor{N}/{vastName}".
     */
    public static String pregenerate(ServerLevel level, String baseRoom, long seed,
                                     VastType type, int extraSlices) {
        // The type, seed and base room are all in the name, so each combination gets its own
        // template ids and a repeat call reuses them. For example, UP, seed 42 and base_room give
        // vast_up_42_base_room.
        String vastName = "vast_" + type.name().toLowerCase() + "_" + seed + "_" + baseRoom;

        // Bail out if every needed slice template is already cached.
        if (allTemplatesCached(vastName, type, extraSlices)) return vastName;

        // Load the base room's slice templates.
        StructureTemplate[] base = new StructureTemplate[5];  // index 1-4

        // If any base slice is missing, the method returns "" before anything is injected, so a
        // room is never left half-registered.
        for (int s = 1; s <= 4; s++) {
            Optional<StructureTemplate> t = StructureLoader.loadTemplate(level,
                    new ResourceLocation("backrooms", "slice" + s + "/" + baseRoom));
            if (t.isEmpty()) {
                BeltelinRoomgen.LOGGER.debug("[roomgen] vast: base slice {}/{} unavailable", s, baseRoom);
                return "";
            }
            base[s] = t.get();
        }

        HolderGetter<Block> getter =
                level.m_9598_().m_255025_(Registries.f_256747_);
        // Seeded so the same seed reproduces the same pillars. Up slices draw from it before
        // subfloors, so reordering the builders below changes the layout.
        Random rng = new Random(seed);

        // These flags must match the ones in allTemplatesCached, or the cache check and the
        // injected ids will disagree.
        boolean goUp   = type == VastType.UP || type == VastType.COLUMNS || type == VastType.WALKWAY || type == VastType.BOTH;
        boolean goDown = type == VastType.DOWN || type == VastType.BOTH;

        // slice1..3: open floor at slice1 when stacking down, otherwise the base slices
        if (goDown) {
            injectSlice(vastName, "slice1", buildOpenFloorSlice(getter));
            // When the room also stacks up, slice4 is left for the open ceiling below.
            for (int s = 2; s <= (goUp ? 3 : 4); s++) injectSlice(vastName, "slice" + s, base[s]);
        } else {
            for (int s = 1; s <= 3; s++) injectSlice(vastName, "slice" + s, base[s]);
        }

        // slice4: open ceiling when stacking up, otherwise the base ceiling
        if (goUp) {
            injectSlice(vastName, "slice4", buildOpenCeilingSlice(getter));
            if (goDown) {
                injectSlice(vastName, "slice3", base[3]);
            }
        } else {
            injectSlice(vastName, "slice4", base[4]);
        }

        // slice5..slice4+extraSlices: extension slices above (pattern varies by VastType)
        if (goUp) {
            // Injects extraSlices - 1 extension slices, then the base ceiling. With 3: slice5 and
            // slice6 are extensions and slice7 is base[4]. With 1: slice5 is the base ceiling
            // directly.
            for (int i = 0; i < extraSlices - 1; i++) {
                injectSlice(vastName, "slice" + (5 + i),
                        buildExtensionSlice(getter, rng, type, i));
            }
            // Base ceiling slice on top of the stack
            injectSlice(vastName, "slice" + (4 + extraSlices), base[4]);
        }

        // subfloor1..subfloorN: extension slices below (DOWN/BOTH)
        if (goDown) {
            // Subfloors use UP, so rooms stacking down get plain slices below with no columns or
            // walkway. subfloor{extraSlices} is always the base floor.
            for (int i = 0; i < extraSlices - 1; i++) {
                injectSlice(vastName, "subfloor" + (i + 1),
                        buildExtensionSlice(getter, rng, VastType.UP, i));  // same extension style below
            }
            injectSlice(vastName, "subfloor" + extraSlices, base[1]);  // base floor at the bottom
        }

        BeltelinRoomgen.LOGGER.info("[roomgen] vast room: {} type={} base={} extra={}",
                vastName, type, baseRoom, extraSlices);
        return vastName;
    }

    // ── Template builders (NBT compounds) ──────────────────────────

    /** Open ceiling slice for UP stacking: wallpaper perimeter ring with bedrock on its
     *  top layer, interior left empty. */
    private static StructureTemplate buildOpenCeilingSlice(HolderGetter<Block> getter) {
        return buildTemplate(getter, SIZE, SLICE_H, SIZE, (x, y, z) -> {
            boolean border = isBorder(x, z);
            // The top layer is y = 11, since SLICE_H is 12.
            if (y == SLICE_H - 1) return border ? entry(BEDROCK)    : null;
            return border ? entry(WALLPAPER) : null;
        });
    }

    /** Open floor slice for DOWN stacking: wallpaper perimeter ring with bedrock on its
     *  bottom layer, interior left empty. */
    private static StructureTemplate buildOpenFloorSlice(HolderGetter<Block> getter) {
        return buildTemplate(getter, SIZE, SLICE_H, SIZE, (x, y, z) -> {
            boolean border = isBorder(x, z);
            if (y == 0)           return border ? entry(BEDROCK)    : null;
            return border ? entry(WALLPAPER) : null;
        });
    }

    /**
     * With SIZE 47, border cells have x or z equal to 0 or 46, leaving a 45×45 interior.
     */
    private static boolean isBorder(int x, int z) {
        return x == 0 || x == SIZE - 1 || z == 0 || z == SIZE - 1;
    }

    private static StructureTemplate buildExtensionSlice(
            HolderGetter<Block> getter,
            Random rng, VastType type, int sliceIndex) {
        return switch (type) {
            case COLUMNS -> buildColumnarSlice(getter, rng);
            case WALKWAY -> sliceIndex == 0
                    ? buildWalkwaySlice(getter)         // first slice after base has walkway
                    : buildPlainSlice(getter, rng);
            default      -> buildPlainSlice(getter, rng);
        };
    }

    /** Plain room: perimeter wallpaper ring, light blocks, and a pillar in one of four slices. */
    private static StructureTemplate buildPlainSlice(
            HolderGetter<Block> getter,
            Random rng) {
        // All three draws happen even when there is no pillar, so every plain slice consumes the
        // same amount of the sequence. The pillar column falls in 10..34 on each axis.
        boolean pillar = rng.nextInt(4) == 0;
        int px = 10 + rng.nextInt(INNER - 20), pz = 10 + rng.nextInt(INNER - 20);
        // Lights sit where x and z are 4, 13, 22, 31 and 40, five per axis, all inside the border.
        return buildTemplate(getter, SIZE, SLICE_H, SIZE, (x, y, z) -> {
            // Perimeter ring: walls
            if (isBorder(x, z)) return entry(WALLPAPER);
            // Light blocks at y=6 in a 5×5 grid
            if (y == 6 && x % 9 == 4 && z % 9 == 4) return entry(LIGHT_15, LIGHT_PROPS);
            // Pillar spans the full slice height
            if (pillar && x == px && z == pz) return entry(WALLPAPER);
            return null;
        });
    }

    /** 9 columns (3×3 grid) spaced 12 blocks apart in each axis, full slice height.
     *  Light blocks at y=6 where there is no column. */
    private static StructureTemplate buildColumnarSlice(
            HolderGetter<Block> getter,
            Random rng) {
        // Columns at 11, 23 and 35 are 12 apart, with 23 at the centre of 0..46. No column
        // coordinate is 4 mod 9, so columns and lights never share a cell.
        return buildTemplate(getter, SIZE, SLICE_H, SIZE, (x, y, z) -> {
            if (isBorder(x, z)) return entry(WALLPAPER);
            // 9 columns: x at {11,23,35}, z at {11,23,35} — full height
            if ((x == 11 || x == 23 || x == 35) && (z == 11 || z == 23 || z == 35))
                return entry(WALLPAPER);
            // Light blocks where there is no column
            if (y == 6 && x % 9 == 4 && z % 9 == 4) return entry(LIGHT_15, LIGHT_PROPS);
            return null;
        });
    }

    /** Walkway slice: a 3-block-wide ledge along the walls, wallpaper at y=5 topped with
     *  carpet at y=6, and light blocks at y=3 and y=9. */
    private static StructureTemplate buildWalkwaySlice(
            HolderGetter<Block> getter) {
        // x < 4 or x > 42 covers the border plus interior cells 1-3 and 43-45, giving the 3-wide
        // ledge.
        return buildTemplate(getter, SIZE, SLICE_H, SIZE, (x, y, z) -> {
            if (isBorder(x, z)) return entry(WALLPAPER);
            if (y == 5 && (x < 4 || x > SIZE - 5 || z < 4 || z > SIZE - 5)) return entry(WALLPAPER);
            if (y == 6 && (x < 4 || x > SIZE - 5 || z < 4 || z > SIZE - 5)) return entry(CARPET);
            if (y == 3 && x % 9 == 4 && z % 9 == 4)               return entry(LIGHT_15, LIGHT_PROPS);
            if (y == 9 && x % 9 == 4 && z % 9 == 4)               return entry(LIGHT_15, LIGHT_PROPS);
            return null;
        });
    }

    // ── Cache check ─────────────────────────────────────────────────

    private static boolean allTemplatesCached(String vastName, VastType type, int extraSlices) {
        // Checks exactly the ids pregenerate injects: slice1-4, slice5 to slice{4+extraSlices}
        // when stacking up, and subfloor1 to subfloor{extraSlices} when stacking down.
        if (!StructureLoader.allSlicesCached(vastName, 4)) return false;

        boolean goUp   = type == VastType.UP || type == VastType.COLUMNS || type == VastType.WALKWAY || type == VastType.BOTH;
        boolean goDown = type == VastType.DOWN || type == VastType.BOTH;

        if (goUp) {
            for (int s = 5; s <= 4 + extraSlices; s++) {
                if (!StructureLoader.isCached(new ResourceLocation("backrooms", "slice" + s + "/" + vastName))) return false;
            }
        }
        if (goDown && !StructureLoader.allSubfloorsCached(vastName, extraSlices)) return false;
        return true;
    }

    /** Registers a slice template with {@link StructureLoader} under
     *  {@code backrooms:<sliceKey>/<vastName>}. */
    private static void injectSlice(String vastName, String sliceKey, StructureTemplate t) {
        StructureLoader.inject(
                new ResourceLocation("backrooms", sliceKey + "/" + vastName), t);
    }

    // ── StructureTemplate builder ────────────────────────────────

    @FunctionalInterface
    interface Painter {
        BlockEntry paint(int x, int y, int z);
    }

    record BlockEntry(String name, Map<String, String> properties) {}
    static BlockEntry entry(String name) { return new BlockEntry(name, Map.of()); }
    static BlockEntry entry(String name, Map<String, String> props) { return new BlockEntry(name, props); }

    /**
     * The compound is parsed through the block getter, so every palette name must resolve in the
     * block registry.
     */
    static StructureTemplate buildTemplate(
            HolderGetter<Block> getter,
            int sx, int sy, int sz, Painter painter) {
        CompoundTag nbt = buildTemplateCompound(sx, sy, sz, painter);
        StructureTemplate template = new StructureTemplate();
        template.m_246595_(getter, nbt);
        return template;
    }

    /** Pure NBT-compound builder — no level access required.
     *
     *  <p>Strategy: use a palette indexed by canonical key (block name + sorted property
     *  pairs) so blocks with non-default states round-trip through
     *  {@link StructureTemplate#m_246595_} correctly. Empty cells emit no block entry. */
    static CompoundTag buildTemplateCompound(
            int sx, int sy, int sz, Painter painter) {

        // Ordered palette of unique BlockEntry values; air index is 0 by convention.
        Map<String, Integer> paletteIndex = new LinkedHashMap<>();
        List<BlockEntry> paletteEntries = new ArrayList<>();
        // Air is always palette index 0, even when no cell uses it.
        paletteIndex.put(AIR, 0);
        paletteEntries.add(entry(AIR));

        List<CompoundTag> blockTags = new ArrayList<>();

        // Cells are visited y, then z, then x, which fixes both the order of the blocks list and
        // the order palette indices are handed out. In the open ceiling, wallpaper at y = 0 gets 1
        // and bedrock gets 2.
        for (int y = 0; y < sy; y++) {
            for (int z = 0; z < sz; z++) {
                for (int x = 0; x < sx; x++) {
                    BlockEntry e = painter.paint(x, y, z);
                    if (e == null) continue;                     // empty — skip entirely
                    // Explicit air is treated like null, so no cell in a built template ever
                    // carries an air entry.
                    if (AIR.equals(e.name())) continue;           // explicit air is the same as empty

                    String key = paletteKey(e);
                    // Entries with the same name and properties share one index, whatever the
                    // order of their property maps.
                    int idx = paletteIndex.computeIfAbsent(key, k -> {
                        int i = paletteEntries.size();
                        paletteEntries.add(e);
                        return i;
                    });

                    CompoundTag blockTag = new CompoundTag();
                    ListTag pos = new ListTag();
                    pos.add(IntTag.m_128679_(x));
                    pos.add(IntTag.m_128679_(y));
                    pos.add(IntTag.m_128679_(z));
                    blockTag.m_128365_("pos", pos);
                    blockTag.m_128405_("state", idx);
                    blockTags.add(blockTag);
                }
            }
        }

        CompoundTag nbt = new CompoundTag();
        nbt.m_128405_("DataVersion", 3700);
        ListTag sizeTag = new ListTag();
        sizeTag.add(IntTag.m_128679_(sx));
        sizeTag.add(IntTag.m_128679_(sy));
        sizeTag.add(IntTag.m_128679_(sz));
        nbt.m_128365_("size", sizeTag);

        ListTag paletteTag = new ListTag();
        for (BlockEntry pe : paletteEntries) {
            CompoundTag pEntry = new CompoundTag();
            pEntry.m_128359_("Name", pe.name());
            if (!pe.properties().isEmpty()) {
                CompoundTag propsTag = new CompoundTag();
                pe.properties().forEach(propsTag::m_128359_);
                pEntry.m_128365_("Properties", propsTag);
            }
            paletteTag.add(pEntry);
        }
        nbt.m_128365_("palette", paletteTag);

        ListTag blocksTag = new ListTag();
        blockTags.forEach(blocksTag::add);
        nbt.m_128365_("blocks", blocksTag);

        // An empty entities list is still written.
        nbt.m_128365_("entities", new ListTag());
        return nbt;
    }

    /** Stable key for palette deduplication — name + sorted properties. */
    private static String paletteKey(BlockEntry e) {
        // For example, the light entry gives "minecraft:light[level=15]": properties are sorted by
        // key and the trailing comma becomes ']'.
        if (e.properties().isEmpty()) return e.name();
        StringBuilder sb = new StringBuilder(e.name()).append('[');
        e.properties().entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(kv -> sb.append(kv.getKey()).append('=').append(kv.getValue()).append(','));
        sb.setCharAt(sb.length() - 1, ']');
        return sb.toString();
    }
}
