package com.beltelin.roomgen.integration;

import com.beltelin.roomgen.api.event.RoomFinalizeEvent;
import com.beltelin.roomgen.compat.DimensionProfile;
import com.beltelin.roomgen.compat.DimensionProfileRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.common.MinecraftForge;

/**
 * Thin helper: given a placed {@code (level, anchor)}, post a
 * {@link RoomFinalizeEvent} on the Forge bus.
 *
 * <p>{@link RoomgenBridge#invokeFinalize} forwards the finalize to the
 * KubeJS callback; this class adds a structured Forge event in parallel.
 */
public final class RoomFinalizeDispatcher {
    private RoomFinalizeDispatcher() {}

    public static void fire(
            ServerLevel level,
            BlockPos anchor,
            String roomName,
            DimensionProfile profile,
            int yBottom,
            boolean spawnMode) {
        // If level, anchor or profile is null, nothing is posted and no error is raised.
        if (level == null || anchor == null || profile == null) return;
        // A null roomName becomes "", so listeners never receive null for it.
        MinecraftForge.EVENT_BUS.post(new RoomFinalizeEvent(
                level, anchor,
                roomName == null ? "" : roomName,
                profile, yBottom, spawnMode));
    }

    /**
     * Convenience wrapper for callers that have node coordinates — derives
     * the {@link DimensionProfile} from {@link DimensionProfileRegistry}
     * and posts the event. Does nothing if the dimension has no profile.
     */
    public static void fireFromCoords(
            ServerLevel level, int nodeX, int nodeZ, int yBottom,
            String roomName, boolean spawnMode) {
        // The lookup key is the dimension id as a string. A dimension with no profile posts
        // nothing.
        DimensionProfileRegistry.get(level.m_46472_().m_135782_().toString())
                .ifPresent(profile -> {
                    // The anchor's Y comes from the profile's nodeY, while yBottom is passed
                    // through unchanged.
                    BlockPos anchor = new BlockPos(nodeX, profile.nodeY(), nodeZ);
                    fire(level, anchor, roomName, profile, yBottom, spawnMode);
                });
    }
}
