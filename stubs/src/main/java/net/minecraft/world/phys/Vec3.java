// Stand-in for Minecraft 1.20.1 net.minecraft.world.phys.Vec3 (only the members the mod calls).
package net.minecraft.world.phys;

import net.minecraft.core.Vec3i;

public class Vec3 {
    public final double f_82479_;
    /**
     * Private here, while the game's Vec3 has y as a public final field next to x and z.
     */
    private final double y;
    public final double f_82481_;

    public Vec3(double x, double y, double z) {
        this.f_82479_ = x;
        this.y = y;
        this.f_82481_ = z;
    }

    public static Vec3 m_82512_(Vec3i pos) {
        return new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
    }

    public Vec3 m_82546_(Vec3 o) {
        return new Vec3(f_82479_ - o.f_82479_, y - o.y, f_82481_ - o.f_82481_);
    }

    public double m_82556_() {
        return f_82479_ * f_82479_ + y * y + f_82481_ * f_82481_;
    }

    public double m_82553_() {
        return Math.sqrt(m_82556_());
    }

    public Vec3 m_82541_() {
        double len = m_82553_();
        return len < 1.0E-4 ? new Vec3(0, 0, 0) : new Vec3(f_82479_ / len, y / len, f_82481_ / len);
    }

    public Vec3 m_82490_(double factor) {
        return new Vec3(f_82479_ * factor, y * factor, f_82481_ * factor);
    }

    public double m_82526_(Vec3 o) {
        return f_82479_ * o.f_82479_ + y * o.y + f_82481_ * o.f_82481_;
    }

    @Override
    public String toString() {
        return "(" + f_82479_ + ", " + y + ", " + f_82481_ + ")";
    }
}
