/*
 * Overrides fog colour and fog distances on the client with values from RoomgenConfig, but only
 * while the player is in the overworld inside a sector that RoomGridMath reports as having a panel
 * cutout. Both event handlers use shouldApplyFog as their shared gate. The static disabled flag,
 * set by the client commands, suppresses the override until it is changed again.
 */
package com.beltelin.roomgen.client;

import com.beltelin.roomgen.config.RoomgenConfig;
import com.beltelin.roomgen.placement.RoomGridMath;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "beltelin_roomgen", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class VoidFogHandler {

    private static final ResourceLocation OVERWORLD = new ResourceLocation("minecraft", "overworld");
    /**
     * Held only in memory, so it starts false on each client launch.
     */
    private static boolean disabled = false;

    private VoidFogHandler() {}

    public static void setDisabled(boolean value) {
        disabled = value;
    }

    public static boolean isDisabled() {
        return disabled;
    }

    @SubscribeEvent
    public static void onComputeFogColor(ViewportEvent.ComputeFogColor event) {
        if (!shouldApplyFog(event.getCamera())) return;
        event.setRed(RoomgenConfig.FOG_RED.get().floatValue());
        event.setGreen(RoomgenConfig.FOG_GREEN.get().floatValue());
        event.setBlue(RoomgenConfig.FOG_BLUE.get().floatValue());
    }

    @SubscribeEvent
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        if (!shouldApplyFog(event.getCamera())) return;

        float nearDist = RoomgenConfig.FOG_NEAR.get().floatValue();
        // Keeps the far plane at least 2 blocks past the near plane; with near 10 and a configured
        // far of 5, far becomes 12.
        float farDist  = Math.max(nearDist + 2.0f, RoomgenConfig.FOG_FAR.get().floatValue());
        event.setNearPlaneDistance(nearDist);
        event.setFarPlaneDistance(farDist);
        // Canceling the event is what makes the renderer use the distances set above.
        event.setCanceled(true);
    }

    private static boolean shouldApplyFog(Camera camera) {
        if (disabled)                              return false;
        // Config values can't be read before the spec is loaded, so this check must come before
        // any get().
        if (!RoomgenConfig.SPEC.isLoaded())        return false;
        if (!RoomgenConfig.FOG_ENABLED.get())      return false;

        Minecraft   mc     = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        ClientLevel level  = mc.f_91073_;
        if (player == null || level == null)       return false;
        if (!OVERWORLD.equals(level.m_46472_().m_135782_())) return false;
        // Fog only applies in sectors that have a panel cutout
        String dimKey  = level.m_46472_().m_135782_().toString();
        int center     = RoomGridMath.getWorldCenter(dimKey);
        // Player coordinates are floored rather than truncated, so negative positions map to the
        // correct block; -0.5 gives -1, not 0.
        int nodeX      = RoomGridMath.getNodeA((int) Math.floor(player.m_20185_()), center);
        int nodeZ      = RoomGridMath.getNodeA((int) Math.floor(player.m_20189_()), center);
        int sector     = RoomGridMath.getSector(nodeX, nodeZ, center, center, dimKey);
        return RoomGridMath.hasPanelCutout(sector);
    }
}
