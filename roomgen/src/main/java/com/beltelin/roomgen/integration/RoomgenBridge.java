package com.beltelin.roomgen.integration;

import com.beltelin.roomgen.BeltelinRoomgen;

import dev.latvian.mods.kubejs.KubeJS;
import dev.latvian.mods.kubejs.script.ScriptManager;
import dev.latvian.mods.rhino.BaseFunction;
import dev.latvian.mods.rhino.Scriptable;
import dev.latvian.mods.rhino.ScriptableObject;
import dev.latvian.mods.rhino.Wrapper;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Java↔KubeJS bridge. Holds the callbacks registered by pack scripts and
 * invokes them through the startup ScriptManager's context and top-level
 * scope. Callbacks are cached statically once registered.
 */
public final class RoomgenBridge {

    /**
     * Set by pack scripts through the setters below. Each one stays until another function
     * replaces it and is shared by all callers.
     */
    private static BaseFunction finalizeCallback;
    private static BaseFunction tickFeatureNodeCallback;
    private static BaseFunction pickRoomCallback;
    /** Pack's raw {@code get_random_room(sector)}, resolved from script scope. */
    private static BaseFunction directPickRoom;
    /** Pack's {@code get_random_room_forge_room(x,z)}, used for sector 8. */
    private static BaseFunction directForgePickRoom;
    private static BaseFunction enableFeatureNodesCallback;

    /**
     * Never reset, so each missing-callback warning is logged at most once for the life of the
     * process.
     */
    private static boolean warnedMissingFinalize    = false;
    private static boolean warnedMissingFeature     = false;
    private static boolean warnedMissingPick        = false;
    private static boolean pickerResolutionAttempted = false;

    private RoomgenBridge() {}

    // ── Registration hooks ─────────────────────────────────────────────

    public static void setFinalizeCallback(Object cb) {
        // Non-function values, null included, are ignored and leave the previous callback in
        // place.
        if (cb instanceof BaseFunction fn) finalizeCallback = fn;
    }
    public static void setTickFeatureNodeCallback(Object cb) {
        if (cb instanceof BaseFunction fn) tickFeatureNodeCallback = fn;
    }
    public static void setPickRoomCallback(Object cb) {
        if (cb instanceof BaseFunction fn) pickRoomCallback = fn;
    }

    /** Whether any pick path is available — the pack's registered
     *  {@code pickRoom} callback or the scope-resolved raw picker. */
    public static boolean hasPickRoomCallback() {
        return pickRoomCallback != null || directPickRoom != null;
    }

    /**
     * Walks the parent-scope chain of {@code anchorFn}, looking up
     * {@code get_random_room} and {@code get_random_room_forge_room}
     * until both are found or the chain ends.
     */
    public static void resolvePickRoomFromScope(Object anchorFn) {
        if (!(anchorFn instanceof BaseFunction)) return;
        ScriptManager manager = KubeJS.getStartupScriptManager();
        Scriptable scope = ((BaseFunction) anchorFn).getParentScope();
        // Pickers already found are never replaced. The walk stops once both are set, so the
        // nearest scope defining a name wins.
        while (scope != null && (directPickRoom == null || directForgePickRoom == null)) {
            if (directPickRoom == null) {
                Object v = ScriptableObject.getProperty(scope, "get_random_room", manager.context);
                if (v instanceof BaseFunction) directPickRoom = (BaseFunction) v;
            }
            if (directForgePickRoom == null) {
                Object v = ScriptableObject.getProperty(scope, "get_random_room_forge_room", manager.context);
                if (v instanceof BaseFunction) directForgePickRoom = (BaseFunction) v;
            }
            scope = scope.getParentScope();
        }
        // Logged on every call, including calls that found nothing new.
        BeltelinRoomgen.LOGGER.info("[roomgen] scope-resolved room pickers: pickRoom={} forgeRoom={}",
                directPickRoom != null, directForgePickRoom != null);
    }

    public static void setEnableFeatureNodesCallback(Object cb) {
        if (cb instanceof BaseFunction fn) enableFeatureNodesCallback = fn;
    }

    /**
     * Invokes the pack's enable-feature-nodes callback with the server.
     * If the pack doesn't register a callback, this is a no-op.
     */
    public static void invokeEnableFeatureNodes(MinecraftServer server) {
        if (enableFeatureNodesCallback == null) return;
        try {
            ScriptManager manager = KubeJS.getStartupScriptManager();
            Scriptable top = manager.topLevelScope;
            // The top-level scope serves as both scope and this, as in every callback call below.
            enableFeatureNodesCallback.call(manager.context, top, top, new Object[]{ server });
        } catch (Exception e) {
            BeltelinRoomgen.LOGGER.warn("[roomgen] enableFeatureNodes callback failed", e);
        }
    }

    // ── Invocation wrappers ────────────────────────────────────────────

    public static void invokeFinalize(MinecraftServer server, Level level,
                                      int nodeX, int nodeZ, int yBottom) {
        // Passes an empty room name and spawnMode false.
        invokeFinalize(server, level, nodeX, nodeZ, yBottom, "", false);
    }

    public static void invokeFinalize(MinecraftServer server, Level level,
                                      int nodeX, int nodeZ, int yBottom,
                                      String roomName, boolean spawnMode) {
        // Post the structured Forge event before invoking the KubeJS callback.
        if (level instanceof ServerLevel serverLevel) {
            RoomFinalizeDispatcher.fireFromCoords(serverLevel, nodeX, nodeZ,
                    yBottom, roomName, spawnMode);
        }

        if (finalizeCallback == null) {
            if (!warnedMissingFinalize) {
                BeltelinRoomgen.LOGGER.warn(
                    "[roomgen] finalize callback not registered — "
                  + "feature nodes rely on Java resolver");
                warnedMissingFinalize = true;
            }
            return;
        }
        try {
            ScriptManager manager = KubeJS.getStartupScriptManager();
            Scriptable top = manager.topLevelScope;
            finalizeCallback.call(manager.context, top, top,
                    new Object[]{ server, level, nodeX, nodeZ, yBottom });
        } catch (Exception e) {
            BeltelinRoomgen.LOGGER.error("[roomgen] finalize callback failed", e);
        }
    }

    public static void invokeTickFeatureNode(MinecraftServer server, Level level,
                                             int x, int y, int z) {
        if (tickFeatureNodeCallback == null) {
            if (!warnedMissingFeature) {
                BeltelinRoomgen.LOGGER.warn("[roomgen] tickFeatureNode callback not registered");
                warnedMissingFeature = true;
            }
            return;
        }
        try {
            ScriptManager manager = KubeJS.getStartupScriptManager();
            Scriptable top = manager.topLevelScope;
            tickFeatureNodeCallback.call(manager.context, top, top,
                    new Object[]{ server, level, x, y, z });
        } catch (Exception e) {
            BeltelinRoomgen.LOGGER.error(
                "[roomgen] tickFeatureNode callback failed at {}, {}, {}", x, y, z, e);
        }
    }

    /**
     * One-shot attempt to resolve the pack's raw pickers: finds an anchor
     * function ({@code __kubejs_tick_room_node} or {@code tick_room_node})
     * on the {@code global} object or the top-level scope and resolves the
     * pickers from its scope chain. Skipped if a pick path already exists.
     */
    private static void ensurePickerResolved(ScriptManager manager, Scriptable top) {
        // The flag is set before the lookup, so a failed or throwing resolution is never retried.
        // It is only set when no pick path existed yet.
        if (pickerResolutionAttempted) return;
        if (pickRoomCallback != null || directPickRoom != null) return;
        pickerResolutionAttempted = true;
        try {
            Object globalObj = ScriptableObject.getProperty(top, "global", manager.context);
            // Falls back to the top-level scope when global is absent or is not a scriptable
            // object.
            Scriptable global = globalObj instanceof Scriptable ? (Scriptable) globalObj : top;

            Object anchor = null;
            for (String name : new String[]{ "__kubejs_tick_room_node", "tick_room_node" }) {
                Object anchorObj = ScriptableObject.getProperty(global, name, manager.context);
                if (!(anchorObj instanceof BaseFunction)) {
                    // Each name is tried on global first, then on the top-level scope, before
                    // moving on to the next name.
                    anchorObj = ScriptableObject.getProperty(top, name, manager.context);
                }
                if (anchorObj instanceof BaseFunction) { anchor = anchorObj; break; }
            }
            if (anchor instanceof BaseFunction) {
                resolvePickRoomFromScope(anchor);
                return;
            }
            BeltelinRoomgen.LOGGER.warn(
                "[roomgen] no pack anchor function on KubeJS scope — cannot reach get_random_room");
        } catch (Exception e) {
            BeltelinRoomgen.LOGGER.error(
                "[roomgen] scope resolution for pack get_random_room failed", e);
        }
    }

    /**
     * Pick a room name for the given manifest node. Drives graph
     * expansion — without a picker, nothing is picked.
     *
     * <p>A registered {@code pickRoom} callback takes precedence. Otherwise
     * the scope-resolved pickers are used:
     * <ul>
     *   <li>sector {@code 8} → {@code get_random_room_forge_room(x, z)},
     *       if resolved</li>
     *   <li>otherwise → {@code get_random_room(sector)}</li>
     * </ul>
     * Never returns null; empty means "no room here".
     */
    public static String invokePickRoom(String dimensionId, int sector,
                                        int parentX, int parentZ) {
        try {
            ScriptManager manager = KubeJS.getStartupScriptManager();
            Scriptable top = manager.topLevelScope;
            ensurePickerResolved(manager, top);
            Object result;
            if (pickRoomCallback != null) {
                result = pickRoomCallback.call(manager.context, top, top,
                        new Object[]{ dimensionId, sector, parentX, parentZ });
            } else if (directPickRoom != null) {
                // Sector 8 falls back to get_random_room(8) when the forge picker was not
                // resolved.
                if (sector == 8 && directForgePickRoom != null) {
                    result = directForgePickRoom.call(manager.context, top, top,
                            new Object[]{ parentX, parentZ });
                } else {
                    result = directPickRoom.call(manager.context, top, top,
                            new Object[]{ sector });
                }
            } else {
                if (!warnedMissingPick) {
                    BeltelinRoomgen.LOGGER.warn(
                        "[roomgen] pickRoom callback not registered — graph expansion skipped");
                    warnedMissingPick = true;
                }
                return "";
            }
            return coerceRoomName(result);
        } catch (Exception e) {
            // Unlike the missing-picker warning, call failures are logged every time.
            BeltelinRoomgen.LOGGER.error(
                "[roomgen] pickRoom callback failed sector={} at {}, {}", sector, parentX, parentZ, e);
            return "";
        }
    }

    /** Unwrap a pack return value into a room-name string; {@code null},
     *  {@code "undefined"} and {@code "null"} collapse to {@code ""}. */
    private static String coerceRoomName(Object result) {
        // Unwrapping gives the plain Java object before String.valueOf.
        if (result instanceof Wrapper) result = ((Wrapper) result).unwrap();
        if (result == null) return "";
        String name = String.valueOf(result).trim();
        // JavaScript undefined and null results can arrive as these words, so they are treated as
        // no room.
        return ("undefined".equals(name) || "null".equals(name)) ? "" : name;
    }
}
