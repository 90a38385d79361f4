package com.beltelin.roomgen.placement;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * Ring buffer of the most recent placement failures.
 */
public final class PlacementFailureLog {

    public static final PlacementFailureLog INSTANCE = new PlacementFailureLog();

    /**
     * At most 50 failures are kept; older ones are lost.
     */
    private static final int MAX = 50;
    private final Deque<Entry> log = new ArrayDeque<>();
    /**
     * Times use the server's default zone and show only hour, minute and second.
     */
    private static final DateTimeFormatter FMT =
            DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());

    private PlacementFailureLog() {}

    public record Entry(Instant when, BlockPos node, String roomName, String reason) {
        public String format() {
            // An empty room name or a null node prints as "?".
            return String.format("[%s] room=%s node=%s reason=%s",
                    FMT.format(when), roomName.isEmpty() ? "?" : roomName,
                    node == null ? "?" : node.m_123344_(), reason);
        }
    }

    public synchronized void record(BlockPos node, String roomName, String reason) {
        // Drops the oldest entry before adding, so the deque never holds more than MAX.
        if (log.size() >= MAX) log.pollFirst();
        log.addLast(new Entry(Instant.now(), node, roomName, reason));
    }

    /** Most recent {@code count} entries, oldest first. */
    public synchronized List<Entry> recent(int count) {
        // Works on a copy taken under the lock, so the returned list doesn't change with later
        // records. With 50 held and count 10, entries 40 to 49 are returned.
        List<Entry> list = new ArrayList<>(log);
        int from = Math.max(0, list.size() - count);
        return list.subList(from, list.size());
    }

    public synchronized void clear() { log.clear(); }

    /**
     * Look up the most-recent failure entry for a specific node, or null if no failure has
     * been recorded for it.
     */
    public synchronized Entry findForNode(BlockPos node) {
        Entry found = null;
        for (Entry e : log) {
            // Entries are appended in time order, so the last match is the newest.
            if (node.equals(e.node())) found = e; // keep most recent
        }
        return found;
    }
}
