package com.beltelin.roomgen.placement;

import com.beltelin.roomgen.BeltelinRoomgen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Implements the void-fall mechanic: any player who drops below a zone's threshold Y
 * within the zone's XZ footprint is teleported back up to the zone's top Y, and fall
 * damage is suppressed shortly afterwards.
 *
 * <p>Zones are registered via {@link #registerZone} and removed by {@link #clearAll}.
 */
public final class VoidFallManager {

    /**
     * One shared instance holds all state. Both handlers are instance methods, so this instance is
     * the one that must be registered on the event bus.
     */
    public static final VoidFallManager INSTANCE = new VoidFallManager();

    private VoidFallManager() {}

    // ── Zone record ──────────────────────────────────────────────────────────

    /**
     * @param minX, minZ        XZ footprint of the zone
     * @param maxX, maxZ        XZ footprint of the zone
     * @param bottomThreshold   player Y below this ∧ within footprint → void fall
     * @param topSpawnY         absolute Y to teleport back to
     */
    public record VoidZone(int minX, int maxX, int minZ, int maxZ,
                           double bottomThreshold, double topSpawnY) {}

    // ── State ────────────────────────────────────────────────────────────────

    /** dimension → active void zones (thread-safe list) */
    private final Map<String, List<VoidZone>> zones = new ConcurrentHashMap<>();
    /** player UUID → time of the last void-fall loop in ms, used to suppress fall damage. */
    private final Map<UUID, Long> recentLoops = new ConcurrentHashMap<>();

    // ── Public API ───────────────────────────────────────────────────────────

    public static void registerZone(ServerLevel level,
                                    int minX, int maxX, int minZ, int maxZ,
                                    double bottomThreshold, double topSpawnY) {
        // Zones are keyed by dimension id. Registering the same bounds twice stores two entries,
        // and nothing removes a zone except clearAll.
        String dim = level.m_46472_().m_135782_().toString();
        INSTANCE.zones
                .computeIfAbsent(dim, k -> Collections.synchronizedList(new ArrayList<>()))
                .add(new VoidZone(minX, maxX, minZ, maxZ, bottomThreshold, topSpawnY));
        BeltelinRoomgen.LOGGER.debug(
                "[roomgen] void-fall zone registered dim={} x={}-{} z={}-{} bot={} top={}",
                dim, minX, maxX, minZ, maxZ, bottomThreshold, topSpawnY);
    }

    // ── Tick handler ─────────────────────────────────────────────────────────

    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase is handled, so the check runs once per tick, on the server side only.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        if (!(player.m_9236_() instanceof ServerLevel level)) return;

        String dim = level.m_46472_().m_135782_().toString();
        List<VoidZone> zoneList = zones.get(dim);
        if (zoneList == null || zoneList.isEmpty()) return;

        double px = player.m_20185_();
        double py = player.m_20186_();
        double pz = player.m_20189_();

        // Iterates over a copy, because iterating a synchronized list directly would need manual
        // locking to avoid a concurrent-modification failure when a zone is registered mid-loop.
        for (VoidZone z : List.copyOf(zoneList)) {
            // The + 1 covers the whole max block: with maxX 10, px up to 11.0 is inside the zone.
            if (px < z.minX() || px > z.maxX() + 1) continue;
            if (pz < z.minZ() || pz > z.maxZ() + 1) continue;
            if (py >= z.bottomThreshold()) continue; // player is above the void threshold

            // Void fall detected — loop back to top.
            player.m_264318_(level, px, z.topSpawnY(), pz,
                    Set.of(), player.m_146908_(), player.m_146909_());
            // Cancel fall distance so no fall damage
            player.f_19789_ = 0.0f;
            // Flag this loop so LivingFallEvent ignores damage
            recentLoops.put(player.m_20148_(), System.currentTimeMillis());
            // Only the first matching zone teleports the player.
            BeltelinRoomgen.LOGGER.debug("[roomgen] void-fall loop: {} → Y={}",
                    player.m_7755_().getString(), z.topSpawnY());
            break;
        }
    }

    // ── Fall damage suppression ───────────────────────────────────────────────

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Long ts = recentLoops.get(player.m_20148_());
        // Within 3000 ms of a loop, the fall distance is zeroed rather than the event cancelled.
        // Entries are never removed except by clearAll.
        if (ts != null && System.currentTimeMillis() - ts < 3000) {
            event.setDistance(0f);
        }
    }

    // ── Cleanup ───────────────────────────────────────────────────────────────

    public static void clearAll() {
        INSTANCE.zones.clear();
        INSTANCE.recentLoops.clear();
    }
}
