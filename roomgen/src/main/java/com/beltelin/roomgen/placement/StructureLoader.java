/*
 * Resolves room structure templates and their sizes by id, for room placement. A lookup checks
 * templates injected at runtime first, then an LRU cache that also remembers misses, then the
 * level's own template lookup, and last .nbt files under structures/ in loaded resources. Every
 * hit records the template's size in a separate bounds map. All state is static and shared, so
 * rebuildCache, invalidateAll and releaseRoom affect every later lookup. Room ids live in the
 * backrooms namespace as the bare room name, sliceN/name or subfloorN/name.
 */
package com.beltelin.roomgen.placement;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.beltelin.roomgen.RoomgenDebug;
import com.beltelin.roomgen.config.RoomgenConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class StructureLoader {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String BACKROOMS_NAMESPACE = "backrooms";
    /**
     * Returned by getRoomSize when neither the full room nor its first slice can be found.
     */
    private static final Vec3i DEFAULT_ROOM_SIZE = new Vec3i(47, 48, 47);

    /**
     * Values are Optional, so a failed load is cached as empty and is not retried until the cache
     * is rebuilt or invalidated. The cache is created lazily by loadTemplate and inject, so it is
     * null before the first of those calls.
     */
    private static Cache<ResourceLocation, Optional<StructureTemplate>> cache;
    /**
     * Sizes by id, kept outside the LRU cache so that a size outlives eviction of its template;
     * cleared by rebuildCache and invalidateAll.
     */
    private static final Map<ResourceLocation, Vec3i> STRUCTURE_BOUNDS_CACHE = new ConcurrentHashMap<>();
    /**
     * Templates supplied through inject. They are checked before every other source, are not
     * bounded or evicted, and leave only through releaseRoom or invalidateAll.
     */
    private static final Map<ResourceLocation, StructureTemplate> INJECTED = new ConcurrentHashMap<>();

    private StructureLoader() {}

    /**
     * Replaces the cache with an empty one sized from config, which drops cached templates and
     * cached misses, and clears the bounds map; injected templates stay.
     */
    public static void rebuildCache() {
        cache = Caffeine.newBuilder()
            .maximumSize(RoomgenConfig.LRU_CACHE_SIZE.get())
            .build();
        STRUCTURE_BOUNDS_CACHE.clear();
    }

    /**
     * Prefers the full room template's size. Otherwise it stacks the first slice four times, so a
     * slice whose height is 12 yields a height of 48 and the other two components are unchanged.
     * Only slice 1 is consulted, and the default size is returned without being cached.
     */
    public static Vec3i getRoomSize(ServerLevel level, String roomName) {
        Optional<Vec3i> full = resolveTemplateSize(level, fullRoomId(roomName));
        if (full.isPresent()) return full.get();

        Optional<Vec3i> slice1 = resolveTemplateSize(level, sliceId(1, roomName));
        if (slice1.isPresent()) {
            Vec3i sliceSize = slice1.get();
            return new Vec3i(sliceSize.m_123341_(), sliceSize.m_123342_() * 4, sliceSize.m_123343_());
        }

        RoomgenDebug.log(LOGGER, "room size unknown for {} — using default {}", roomName, DEFAULT_ROOM_SIZE);
        return DEFAULT_ROOM_SIZE;
    }

    /**
     * Reads the bounds map first, so a known size needs no template lookup; on a miss the size
     * comes from loadTemplate and is stored.
     */
    private static Optional<Vec3i> resolveTemplateSize(ServerLevel level, ResourceLocation id) {
        Vec3i cached = STRUCTURE_BOUNDS_CACHE.get(id);
        if (cached != null) return Optional.of(cached);
        return loadTemplate(level, id).map(tpl -> {
            Vec3i sz = tpl.m_163801_();
            STRUCTURE_BOUNDS_CACHE.put(id, sz);
            return sz;
        });
    }

    private static void cacheTemplateBounds(ResourceLocation id, StructureTemplate template) {
        STRUCTURE_BOUNDS_CACHE.put(id, template.m_163801_());
    }

    /**
     * Returns the same Optional the cache holds, so an id that failed before comes back empty at
     * once, without touching the level or resources.
     */
    public static Optional<StructureTemplate> loadTemplate(ServerLevel level, ResourceLocation id) {
        StructureTemplate injected = INJECTED.get(id);
        if (injected != null) return Optional.of(injected);

        if (cache == null) rebuildCache();
        Optional<StructureTemplate> cachedOpt = cache.getIfPresent(id);
        if (cachedOpt != null) return cachedOpt;

        // The datapack fallback runs only when the level's own lookup finds nothing.
        Optional<StructureTemplate> loaded = level.m_215082_().m_230407_(id);
        if (loaded.isEmpty()) {
            loaded = loadFromDatapack(level, id);
        }
        // Both outcomes are cached, including an empty one.
        cache.put(id, loaded);
        loaded.ifPresent(tpl -> cacheTemplateBounds(id, tpl));
        if (loaded.isEmpty()) {
            RoomgenDebug.log(LOGGER, "template missing: {} (dim {})", id, level.m_46472_().m_135782_());
        }
        return loaded;
    }

    private static Optional<StructureTemplate> loadFromDatapack(ServerLevel level, ResourceLocation id) {
        for (ResourceLocation file : candidateResourcePaths(id)) {
            Optional<StructureTemplate> loaded = readTemplateFile(level, file);
            if (loaded.isPresent()) {
                RoomgenDebug.log(LOGGER, "loaded template {} from datapack path {}", id, file);
                return loaded;
            }
        }
        return Optional.empty();
    }

    /**
     * Builds the files to try, in order. An id whose path has no slash also gets a rooms/
     * fallback: backrooms:corridor tries structures/corridor.nbt and then
     * structures/rooms/corridor.nbt, while backrooms:slice1/corridor tries only
     * structures/slice1/corridor.nbt.
     */
    private static List<ResourceLocation> candidateResourcePaths(ResourceLocation id) {
        List<ResourceLocation> paths = new ArrayList<>();
        String path = id.m_135815_();
        paths.add(new ResourceLocation(id.m_135827_(), "structures/" + path + ".nbt"));
        if (!path.contains("/")) {
            paths.add(new ResourceLocation(id.m_135827_(), "structures/rooms/" + path + ".nbt"));
        }
        return paths;
    }

    /**
     * Any exception during lookup, read or parse is logged and turned into empty, so a broken file
     * behaves like a missing one and loadFromDatapack moves on to the next path.
     */
    private static Optional<StructureTemplate> readTemplateFile(ServerLevel level, ResourceLocation file) {
        try {
            Optional<Resource> resource = level.m_7654_().m_177941_().m_213713_(file);
            if (resource.isEmpty()) return Optional.empty();
            CompoundTag tag;
            // The try-with-resources block closes the stream before the template is built.
            try (var input = resource.get().m_215507_()) {
                tag = NbtIo.m_128939_(input);
            }
            StructureTemplate template = new StructureTemplate();
            template.m_246595_(level.m_9598_().m_255025_(Registries.f_256747_), tag);
            return Optional.of(template);
        } catch (Exception e) {
            RoomgenDebug.log(LOGGER, "datapack read failed for {}: {}", file, e.toString());
            return Optional.empty();
        }
    }

    /**
     * Registers a template that takes precedence over every other source for this id and records
     * its size; a later call with the same id replaces it.
     */
    public static void inject(ResourceLocation id, StructureTemplate template) {
        if (cache == null) rebuildCache();
        INJECTED.put(id, template);
        cacheTemplateBounds(id, template);
    }

    /**
     * An id counts as cached only when it is injected or the cache holds a present template. A
     * cached miss, an evicted entry or a cache that was never created all return false.
     */
    public static boolean isCached(ResourceLocation id) {
        if (INJECTED.containsKey(id)) return true;
        if (cache == null) return false;
        Optional<StructureTemplate> existing = cache.getIfPresent(id);
        return existing != null && existing.isPresent();
    }

    /**
     * Checks ids slice1 through sliceN; a count of zero or less returns true with nothing checked.
     */
    public static boolean allSlicesCached(String roomName, int slices) {
        for (int s = 1; s <= slices; s++) {
            if (!isCached(sliceId(s, roomName))) return false;
        }
        return true;
    }

    /**
     * Works like allSlicesCached, but for subfloorN/name ids.
     */
    public static boolean allSubfloorsCached(String roomName, int count) {
        for (int s = 1; s <= count; s++) {
            if (!isCached(new ResourceLocation(BACKROOMS_NAMESPACE, "subfloor" + s + "/" + roomName))) return false;
        }
        return true;
    }

    /**
     * Clears all three stores. Unlike rebuildCache, it keeps the current cache instance and its
     * configured size, and it also drops injected templates.
     */
    public static void invalidateAll() {
        INJECTED.clear();
        if (cache != null) cache.invalidateAll();
        STRUCTURE_BOUNDS_CACHE.clear();
    }

    /** Drop injected templates and their cached bounds for a room. */
    public static void releaseRoom(String roomName) {
        String suffix = "/" + roomName;
        int removed = 0;
        // Removal goes through the iterator, so entries are dropped safely while the concurrent
        // map is being iterated.
        var it = INJECTED.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            if (entry.getKey().m_135815_().endsWith(suffix)) {
                STRUCTURE_BOUNDS_CACHE.remove(entry.getKey());
                it.remove();
                removed++;
            }
        }
        if (removed > 0) {
            RoomgenDebug.log(LOGGER, "released {} injected template(s) for room {}", removed, roomName);
        }
    }

    /**
     * Loads four slices and the full template for each listed room, 40 lookups in all. The logged
     * count covers only the templates found, and misses are cached as empty too.
     */
    public static void warmupCommonRooms(ServerLevel level) {
        if (!RoomgenConfig.ENABLED.get()) return;

        String[] rooms = {"base_room", "corridor", "corridor2", "corridor3", "huge_1", "cross_section", "main_cross_1", "starting_pool"};
        int loaded = 0;
        for (String room : rooms) {
            for (int slice = 1; slice <= 4; slice++) {
                if (loadTemplate(level, sliceId(slice, room)).isPresent()) loaded++;
            }
            if (loadTemplate(level, fullRoomId(room)).isPresent()) loaded++;
        }
        LOGGER.info("[roomgen] template warmup: {} entries cached for {}",
            loaded, level.m_46472_().m_135782_());
    }

    private static ResourceLocation fullRoomId(String roomName) {
        return new ResourceLocation(BACKROOMS_NAMESPACE, roomName);
    }

    static ResourceLocation sliceId(int slice, String roomName) {
        return new ResourceLocation(BACKROOMS_NAMESPACE, "slice" + slice + "/" + roomName);
    }
}
