// Stand-in for Forge 47 net.minecraftforge.event.entity.living.LivingFallEvent (cancelable; fall distance).
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

public class LivingFallEvent extends LivingEvent {
    private float distance;

    public LivingFallEvent(LivingEntity entity, float distance, float damageMultiplier) {
        super(entity);
        this.distance = distance;
    }

    @Override
    public boolean isCancelable() {
        return true;
    }

    // Host-side: the distance the fall damage is computed from, after the listeners ran.
    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }
}
