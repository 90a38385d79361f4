// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.Entity (only the members the mod calls, plus Forge's IForgeEntity ones).
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    public float f_19789_;
    protected Level level;
    private final UUID uuid;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Component customName;
    private boolean invisible;
    private CompoundTag persistentData;
    private RemovalReason removalReason;

    protected Entity(Level level) {
        this(level, UUID.randomUUID());
    }

    protected Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public MinecraftServer m_20194_() {
        return level instanceof ServerLevel serverLevel ? serverLevel.m_7654_() : null;
    }

    /**
     * Without a custom name this stub uses the Java class's simple name, whereas the game falls
     * back to the entity type's translated description.
     */
    public Component m_7755_() {
        return customName != null ? customName : Component.m_237113_(getClass().getSimpleName());
    }

    public BlockPos m_20183_() {
        return BlockPos.m_274561_(x, y, z);
    }

    public Level m_9236_() {
        return level;
    }

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    // The unit vector the entity looks along, from its pitch (xRot) and yaw (yRot) in degrees.
    public Vec3 m_20154_() {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    // Nothing moves entities by physics here, so they have no motion of their own.
    public Vec3 m_20184_() {
        return new Vec3(0, 0, 0);
    }

    public Vec3 m_146892_() {
        return new Vec3(x, y + eyeHeight(), z);
    }

    /**
     * Always 0 here for plain entities, whereas the game derives eye height from the entity's size
     * and pose.
     */
    protected float eyeHeight() {
        return 0.0f;
    }

    public float m_146908_() {
        return yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    /**
     * Any value is stored here, NaN or infinity included; the game keeps the old rotation when
     * given a non-finite one, and does the same in the pitch setter below.
     */
    public void m_146922_(float yRot) {
        this.yRot = yRot;
    }

    public void m_146926_(float xRot) {
        this.xRot = xRot;
    }

    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public void m_6593_(Component name) {
        this.customName = name;
    }

    public void m_6842_(boolean invisible) {
        this.invisible = invisible;
    }

    public void m_142687_(RemovalReason reason) {
        this.removalReason = reason;
        if (level instanceof ServerLevel serverLevel) {
            serverLevel.entities().remove(this);
        }
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    public boolean isAddedToWorld() {
        return level instanceof ServerLevel serverLevel && serverLevel.entities().contains(this);
    }

    public enum RemovalReason {
        DISCARDED
    }
}
