/*
 * Test commands are allowed when any one of four switches is on: either of two config flags, a mod
 * debug flag, or the beltelin_roomgen.test system property.
 */
package com.beltelin.roomgen.test;

import com.beltelin.roomgen.BeltelinRoomgen;
import com.beltelin.roomgen.config.RoomgenConfig;

/** Gates dev test commands behind config or system properties. */
public final class RoomgenTestAccess {
    private RoomgenTestAccess() {}

    public static boolean isTestCommandsEnabled() {
        return RoomgenConfig.ENABLE_TEST_COMMANDS.get()
            || RoomgenConfig.DEBUG_MODE.get()
            || BeltelinRoomgen.DEBUG
            || Boolean.getBoolean("beltelin_roomgen.test");
    }
}
