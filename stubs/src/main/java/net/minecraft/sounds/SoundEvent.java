// Stand-in for Minecraft 1.20.1 net.minecraft.sounds.SoundEvent (the mod only passes it to Level.playSound).
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation id;

    public SoundEvent(ResourceLocation id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
