/*
 * Keeps the chunks around room anchors loaded by adding tickets of a private ticket type over a
 * square of chunks. Each site is tracked in a shared map keyed by level and anchor chunk. Calls to
 * acquire add references and calls to release drop them; the tickets are withdrawn only when the
 * last reference goes. acquireActive refreshes a site without adding a reference. Each acquire
 * resets an expiry tick, and tick removes expired sites for its level whatever their reference
 * count, while clearAll and releaseAll withdraw every tracked site.
 */
package com.beltelin.roomgen.placement;

import com.beltelin.roomgen.RoomgenDebug;
import com.beltelin.roomgen.config.RoomgenConfig;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkStatus;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Ref-counted chunk tickets that keep the chunks around a placement site loaded.
 * Tracked tickets expire after a configured number of ticks.
 */
public final class ChunkLoadHelper {
    private static final Logger LOGGER = LogManager.getLogger();

    /** Ticket type for roomgen chunk loading; all positions compare equal. */
    private static final TicketType<ChunkPos> ROOMGEN_TICKET =
        TicketType.m_9465_("beltelin_roomgen", (a, b) -> 0, 0);

    /**
     * Holds one entry per level-and-anchor-chunk key; entries are immutable records replaced on
     * every change, and the concurrent map lets tick and releaseAll remove through their
     * iterators.
     */
    private static final Map<Long, TicketEntry> ACTIVE = new ConcurrentHashMap<>();

    private ChunkLoadHelper() {}

    /**
     * radius is the largest radius ticketed so far for the site, expiresAtTick a game time, and
     * refCount the outstanding references.
     */
    private record TicketEntry(ServerLevel level, ChunkPos center, int radius,
                               long expiresAtTick, int refCount) {}

    /**
     * Ring radius (in chunks) around the anchor chunk that placement/snapshot code may
     * read or write for a template of the given size.
     */
    public static int chunkRadiusForSize(final Vec3i size) {
        // Only x and z count. Example: a 47-wide footprint gives ceil(47 / 16) = 3, plus one ring
        // = 4, a 9 x 9 chunk square around the anchor chunk; a zero-size footprint still gives 1.
        return Math.max(1, (int) Math.ceil(
            Math.max(size.m_123341_(), size.m_123343_()) / 16.0) + 1);
    }

    /** Whether every chunk in the radius for {@code roomSize} is loaded and at the required status. */
    public static boolean areChunksReady(final ServerLevel level,
                                         final BlockPos anchor,
                                         final Vec3i roomSize) {
        return areChunksReady(level, anchor, chunkRadiusForSize(roomSize));
    }

    /** Readiness check with a radius of one chunk. */
    public static boolean areChunksReady(final ServerLevel level, final BlockPos anchor) {
        return areChunksReady(level, anchor, 1);
    }

    private static boolean areChunksReady(final ServerLevel level,
                                          final BlockPos anchor,
                                          final int radius) {
        // The square is centred on the anchor's chunk, so radius r covers (2r + 1) squared chunks;
        // the first chunk that fails the m_7232_ load check or the status check ends the scan with
        // false.
        final ChunkPos center = new ChunkPos(anchor);
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int cx = center.f_45578_ + dx;
                int cz = center.f_45579_ + dz;
                if (!level.m_7232_(cx, cz)) return false;
                ChunkStatus status = level.m_6325_(cx, cz).m_6415_();
                if (!status.m_62427_(ChunkStatus.f_62326_)) return false;
            }
        }
        return true;
    }

    public static int activeTicketCount() { return ACTIVE.size(); }

    /** Drop every tracked ticket for every level. */
    public static void clearAll() {
        // Withdraws tickets for every entry, swallowing per-entry failures, then empties the map
        // in one step.
        for (TicketEntry entry : ACTIVE.values()) {
            try {
                removeTicketInternal(entry.level(), entry.center(), entry.radius());
            } catch (Exception ignored) {
                // Failures while tearing down tickets are ignored.
            }
        }
        ACTIVE.clear();
    }

    /** Release every tracked ticket, removing each entry as it goes. */
    public static void releaseAll() {
        // Unlike clearAll, each entry is removed right after its tickets are withdrawn.
        for (final Iterator<Map.Entry<Long, TicketEntry>> it =
             ACTIVE.entrySet().iterator(); it.hasNext();) {
            final TicketEntry ticket = it.next().getValue();
            try {
                removeTicketInternal(ticket.level(), ticket.center(), ticket.radius());
            } catch (final Exception ignored) {
                // Failures while tearing down tickets are ignored.
            }
            it.remove();
        }
    }

    /**
     * Add a ticket around {@code anchor} covering the room's footprint when force-loading
     * is enabled. Ref-counted — pair every call with {@link #release}.
     */
    public static void acquire(final ServerLevel level, final BlockPos anchor, final Vec3i roomSize) {
        acquire(level, anchor, chunkRadiusForSize(roomSize));
    }

    /** Acquire with a radius of one chunk. */
    public static void acquire(final ServerLevel level, final BlockPos anchor) {
        acquire(level, anchor, 1);
    }

    private static void acquire(final ServerLevel level, final BlockPos anchor, final int radius) {
        // With force-loading off, no ticket or entry is created, and the matching release then
        // finds no entry and does nothing.
        if (!RoomgenConfig.FORCE_LOAD_CHUNKS.get()) return;
        acquireInternal(level, anchor, radius, true);
    }

    /**
     * Ticket for an occupied room; always applied and, on an existing ticket,
     * refreshes it without adding a reference.
     */
    public static void acquireActive(final ServerLevel level, final BlockPos anchor, final Vec3i roomSize) {
        acquireInternal(level, anchor, chunkRadiusForSize(roomSize), false);
    }

    private static void acquireInternal(final ServerLevel level,
                                        final BlockPos anchor,
                                        final int radius,
                                        final boolean stackRef) {
        // Only the anchor's chunk forms the key, so two anchors in one chunk share one entry and
        // one reference count.
        final ChunkPos center = new ChunkPos(anchor);
        final long key = ticketKey(level, center);
        final TicketEntry existing = ACTIVE.get(key);
        // Every acquire, even one that adds no tickets, pushes the expiry to the current game time
        // plus the configured timeout.
        final long expires = level.m_46467_() + RoomgenConfig.CHUNK_TICKET_TIMEOUT_TICKS.get();

        // A request no larger than the tracked radius adds no tickets; it keeps the larger radius,
        // refreshes the expiry, and adds a reference only when stackRef is set.
        if (existing != null && radius <= existing.radius) {
            final int refCount = stackRef ? existing.refCount + 1 : existing.refCount;
            ACTIVE.put(key, new TicketEntry(level, center, existing.radius, expires, refCount));
            return;
        }

        final ServerChunkCache cache = level.m_7726_();
        // Only the ring outside the already-ticketed square is added. Example: with existing
        // radius 2 and new radius 4, the 25 chunks with both offsets within 2 are skipped and 81 -
        // 25 = 56 are added. With no entry, inner is -1 and nothing is skipped.
        final int inner = existing == null ? -1 : existing.radius;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (Math.abs(dx) <= inner && Math.abs(dz) <= inner) continue;
                final ChunkPos chunk = new ChunkPos(center.f_45578_ + dx, center.f_45579_ + dz);
                cache.m_8387_(ROOMGEN_TICKET, chunk, 1, chunk);
            }
        }
        // A new site starts at one reference even from acquireActive; a grown site keeps or bumps
        // its count according to stackRef.
        final int refCount = existing == null ? 1
            : stackRef ? existing.refCount + 1 : existing.refCount;
        ACTIVE.put(key, new TicketEntry(level, center, radius, expires, refCount));
    }

    public static void release(final ServerLevel level, final BlockPos anchor, final Vec3i roomSize) {
        release(level, anchor, chunkRadiusForSize(roomSize));
    }

    /** Release with a radius of one chunk. */
    public static void release(final ServerLevel level, final BlockPos anchor) {
        release(level, anchor, 1);
    }

    /**
     * Only the anchor's chunk selects the entry. The radius argument plays no part, and removal
     * uses the tracked radius, so the whole ticketed square is withdrawn. A decrement leaves the
     * expiry unchanged.
     */
    private static void release(final ServerLevel level, final BlockPos anchor, final int radius) {
        final ChunkPos center = new ChunkPos(anchor);
        final long key = ticketKey(level, center);
        final TicketEntry entry = ACTIVE.get(key);
        // Releasing an untracked site, for example after expiry or with force-loading off, does
        // nothing.
        if (entry == null) return;
        if (entry.refCount > 1) {
            ACTIVE.put(key, new TicketEntry(entry.level, entry.center, entry.radius,
                entry.expiresAtTick, entry.refCount - 1));
            return;
        }
        removeTicket(level, center);
    }

    public static void tick(final ServerLevel level) {
        final long now = level.m_46467_();
        for (final Iterator<Map.Entry<Long, TicketEntry>> it =
             ACTIVE.entrySet().iterator(); it.hasNext();) {
            final Map.Entry<Long, TicketEntry> e = it.next();
            final TicketEntry t = e.getValue();
            // Entries of other levels are skipped by identity. An expired entry is removed even if
            // references remain, so a later release for it finds nothing.
            if (t.level != level || now < t.expiresAtTick) continue;
            removeTicketInternal(level, t.center, t.radius);
            it.remove();
            RoomgenDebug.log(LOGGER, "chunk ticket expired at {}", t.center);
        }
    }

    private static void removeTicket(final ServerLevel level, final ChunkPos center) {
        final long key = ticketKey(level, center);
        final TicketEntry removed = ACTIVE.remove(key);
        if (removed != null) {
            removeTicketInternal(level, center, removed.radius);
        }
    }

    private static void removeTicketInternal(final ServerLevel level,
                                             final ChunkPos center,
                                             final int radius) {
        final ServerChunkCache cache = level.m_7726_();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                final ChunkPos chunk = new ChunkPos(center.f_45578_ + dx, center.f_45579_ + dz);
                cache.m_8438_(ROOMGEN_TICKET, chunk, 1, chunk);
            }
        }
    }

    private static long ticketKey(final ServerLevel level, final ChunkPos center) {
        // Puts the dimension id's hash in the upper 32 bits and XORs in chunk x shifted left 16
        // and the low 16 bits of chunk z. Example: chunk (3, 5) contributes (3 << 16) ^ 5 =
        // 196613.
        return ((long) level.m_46472_().m_135782_().toString().hashCode() << 32)
            ^ ((center.f_45578_ & 0xFFFFFFFFL) << 16)
            ^ (center.f_45579_ & 0xFFFFL);
    }
}
