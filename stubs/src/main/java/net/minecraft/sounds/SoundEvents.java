// Stand-in for Minecraft 1.20.1 net.minecraft.sounds.SoundEvents (only the members the mod calls).
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    /**
     * These sound events are not put in any registry here, unlike the game, which registers each
     * one under its id.
     */
    public static final SoundEvent f_12277_ = new SoundEvent(new ResourceLocation("entity.player.splash"));
    public static final SoundEvent f_12537_ = new SoundEvent(new ResourceLocation("ambient.underwater.enter"));
    public static final Holder.Reference<SoundEvent> f_11689_ =
            new Holder.Reference<>(new SoundEvent(new ResourceLocation("ambient.cave")));

    private SoundEvents() {
    }
}
