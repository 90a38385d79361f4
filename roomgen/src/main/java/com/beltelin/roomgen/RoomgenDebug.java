/*
 * Decides whether roomgen debug logging is on, letting a runtime override take precedence over
 * config and system properties, and prefixes debug messages sent through log.
 */
package com.beltelin.roomgen;

import com.beltelin.roomgen.config.RoomgenConfig;

import org.apache.logging.log4j.Logger;

/** Runtime debugMode check. */
public final class RoomgenDebug {

    /**
     * Null means no override, so isEnabled falls through to the config and property checks.
     */
    private static volatile Boolean runtimeOverride;

    private RoomgenDebug() {
    }

    public static void setRuntimeOverride(boolean enabled) {
        runtimeOverride = enabled;
    }

    public static void clearRuntimeOverride() {
        runtimeOverride = null;
    }

    public static boolean isEnabled() {
        if (runtimeOverride != null) {
            return runtimeOverride;
        }
        return RoomgenConfig.DEBUG_MODE.get()
                || BeltelinRoomgen.DEBUG
                || Boolean.getBoolean("beltelin_roomgen.test");
    }

    public static void log(Logger logger, String message, Object... args) {
        if (isEnabled()) {
            logger.info("[roomgen:debug] " + message, args);
        }
    }
}
