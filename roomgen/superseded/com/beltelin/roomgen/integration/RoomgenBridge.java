/*
 * Connects Java world-generation code to KubeJS script functions: scripts register Rhino functions
 * through the setters, which hold them in static fields. The invoke methods then call them with
 * the startup script manager's context and top-level scope. Room picking prefers a registered pick
 * callback, otherwise falling back to functions found by walking a function's parent scopes.
 * Finalization runs the Java dispatcher first, then the script callback. Missing finalize, tick
 * and pick callbacks warn once each, and script failures are logged and swallowed, so callers get
 * an empty result instead of an exception.
 */
package com.beltelin.roomgen.integration;

import com.beltelin.roomgen.BeltelinRoomgen;

import dev.latvian.mods.kubejs.KubeJS;
import dev.latvian.mods.kubejs.script.ScriptManager;
import dev.latvian.mods.rhino.BaseFunction;
import dev.latvian.mods.rhino.Scriptable;
import dev.latvian.mods.rhino.ScriptableObject;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class RoomgenBridge {

    private static BaseFunction finalizeCallback;
    private static BaseFunction tickFeatureNodeCallback;
    private static BaseFunction pickRoomCallback;
    /**
     * Filled only by resolvePickRoomFromScope, which never overwrites a field once it is set.
     */
    private static BaseFunction directPickRoom;
    private static BaseFunction directForgePickRoom;
    private static BaseFunction enableFeatureNodesCallback;
    /**
     * Flags that make each missing-callback warning log at most once, since nothing in this class
     * resets them.
     */
    private static boolean warnedMissingFinalize;
    private static boolean warnedMissingFeature;
    private static boolean warnedMissingPick;

    private RoomgenBridge() {}

    public static void setFinalizeCallback(Object fnObj) {
        // Arguments that are not Rhino functions are ignored, which leaves any earlier callback in
        // place.
        if (fnObj instanceof BaseFunction fn) finalizeCallback = fn;
    }

    public static void setTickFeatureNodeCallback(Object fnObj) {
        if (fnObj instanceof BaseFunction fn) tickFeatureNodeCallback = fn;
    }

    public static void setPickRoomCallback(Object fnObj) {
        if (fnObj instanceof BaseFunction fn) pickRoomCallback = fn;
    }

    public static boolean hasPickRoomCallback() {
        // The forge picker alone does not count, because invokePickRoom only reaches it inside the
        // directPickRoom branch.
        return pickRoomCallback != null || directPickRoom != null;
    }

    public static void resolvePickRoomFromScope(Object fnObj) {
        if (!(fnObj instanceof BaseFunction fn)) return;
        ScriptManager sm = KubeJS.getStartupScriptManager();
        Scriptable scope = fn.getParentScope();
        // Walks outward from the function's defining scope until both names are found or the chain
        // ends, so the nearest scope defining a name wins.
        while (scope != null && (directPickRoom == null || directForgePickRoom == null)) {
            if (directPickRoom == null) {
                var v = ScriptableObject.getProperty(scope, "get_random_room", sm.context);
                // An absent property or a non-function value fails this check and the search
                // continues outward.
                if (v instanceof BaseFunction bf) directPickRoom = bf;
            }
            if (directForgePickRoom == null) {
                var v = ScriptableObject.getProperty(scope, "get_random_room_forge_room", sm.context);
                if (v instanceof BaseFunction bf) directForgePickRoom = bf;
            }
            scope = scope.getParentScope();
        }
        BeltelinRoomgen.LOGGER.info("[roomgen] scope-resolved room pickers: pickRoom={} forgeRoom={}",
            directPickRoom != null, directForgePickRoom != null);
    }

    public static void setEnableFeatureNodesCallback(Object fnObj) {
        if (fnObj instanceof BaseFunction fn) enableFeatureNodesCallback = fn;
    }

    public static void invokeEnableFeatureNodes(MinecraftServer server) {
        // Does nothing when unregistered, without the one-time warning the other invokers give.
        if (enableFeatureNodesCallback == null) return;
        try {
            ScriptManager sm = KubeJS.getStartupScriptManager();
            Scriptable scope = sm.topLevelScope;
            enableFeatureNodesCallback.call(sm.context, scope, scope, new Object[]{ server });
        } catch (Exception e) {
            BeltelinRoomgen.LOGGER.warn("[roomgen] enableFeatureNodes callback failed", e);
        }
    }

    public static void invokeFinalize(MinecraftServer server, Level level, int nodeX, int nodeZ, int yBottom) {
        // Short form that passes an empty room name with spawn mode off.
        invokeFinalize(server, level, nodeX, nodeZ, yBottom, "", false);
    }

    /** Finalize with room name and spawn mode; fires the Java dispatcher, then the script callback. */
    public static void invokeFinalize(MinecraftServer server, Level level, int nodeX, int nodeZ, int yBottom, String roomName, boolean spawnMode) {
        // Only server levels reach the dispatcher; other Level types go straight to the script
        // callback.
        if (level instanceof ServerLevel serverLevel) {
            RoomFinalizeDispatcher.fireFromCoords(serverLevel, nodeX, nodeZ, yBottom, roomName, spawnMode);
        }

        if (finalizeCallback == null) {
            if (!warnedMissingFinalize) {
                BeltelinRoomgen.LOGGER.warn("[roomgen] finalize callback not registered — feature nodes rely on Java resolver");
                warnedMissingFinalize = true;
            }
            return;
        }
        try {
            ScriptManager sm = KubeJS.getStartupScriptManager();
            Scriptable scope = sm.topLevelScope;
            // The room name and spawn mode go only to the dispatcher, while the script receives
            // just the server, level and coordinates.
            finalizeCallback.call(sm.context, scope, scope, new Object[]{ server, level, nodeX, nodeZ, yBottom });
        } catch (Exception e) {
            BeltelinRoomgen.LOGGER.error("[roomgen] finalize callback failed", e);
        }
    }

    public static void invokeTickFeatureNode(MinecraftServer server, Level level, int x, int y, int z) {
        if (tickFeatureNodeCallback == null) {
            if (!warnedMissingFeature) {
                BeltelinRoomgen.LOGGER.warn("[roomgen] tickFeatureNode callback not registered");
                warnedMissingFeature = true;
            }
            return;
        }
        try {
            ScriptManager sm = KubeJS.getStartupScriptManager();
            Scriptable scope = sm.topLevelScope;
            tickFeatureNodeCallback.call(sm.context, scope, scope, new Object[]{ server, level, x, y, z });
        } catch (Exception e) {
            // The exception after the three placeholders is logged as the throwable, with its
            // stack trace.
            BeltelinRoomgen.LOGGER.error("[roomgen] tickFeatureNode callback failed at {}, {}, {}", x, y, z, e);
        }
    }

    public static String invokePickRoom(String dimensionId, int sector, int nodeX, int nodeZ) {
        try {
            ScriptManager sm = KubeJS.getStartupScriptManager();
            Scriptable scope = sm.topLevelScope;
            Object result;
            // The registered callback gets dimension, sector and coordinates. The scope-found
            // pickers get only coordinates for the forge picker or only the sector otherwise.
            if (pickRoomCallback != null) {
                result = pickRoomCallback.call(sm.context, scope, scope,
                    new Object[]{ dimensionId, sector, nodeX, nodeZ });
            } else if (directPickRoom != null) {
                // sector 8 uses the forge-room picker when one was found
                if (sector == 8 && directForgePickRoom != null) {
                    result = directForgePickRoom.call(sm.context, scope, scope,
                        new Object[]{ nodeX, nodeZ });
                } else {
                    // Sector 8 also lands here when no forge picker was found.
                    result = directPickRoom.call(sm.context, scope, scope, new Object[]{ sector });
                }
            } else {
                if (!warnedMissingPick) {
                    BeltelinRoomgen.LOGGER.warn("[roomgen] pickRoom callback not registered — graph expansion skipped");
                    warnedMissingPick = true;
                }
                // An empty string tells the caller that no room was chosen.
                return "";
            }
            // Any non-null result is turned into text, so a script returning 5 yields "5", and
            // null yields "".
            return result == null ? "" : String.valueOf(result);
        } catch (Exception e) {
            BeltelinRoomgen.LOGGER.error("[roomgen] pickRoom callback failed sector={} at {}, {}", sector, nodeX, nodeZ, e);
            // A failing script gives the same empty result as a missing picker, so callers cannot
            // tell the two apart.
            return "";
        }
    }
}
