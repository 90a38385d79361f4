// Stand-in for Minecraft 1.20.1 net.minecraft.nbt.FloatTag (read from and written to real NBT files).
package net.minecraft.nbt;

public record FloatTag(float value) implements Tag {
    @Override
    public FloatTag m_6426_() {
        return this;
    }

    @Override
    public String toString() {
        return value + "f";
    }
}
