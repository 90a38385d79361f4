// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.LivingEntity (only the members the mod calls).
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private float health = 20.0f;

    protected LivingEntity(Level level, UUID uuid) {
        super(level, uuid);
    }

    public void m_21153_(float health) {
        this.health = Math.max(0.0f, Math.min(health, m_21233_()));
    }

    /**
     * Fixed here, unlike the game's max-health attribute.
     */
    public float m_21233_() {
        return 20.0f;
    }
}
