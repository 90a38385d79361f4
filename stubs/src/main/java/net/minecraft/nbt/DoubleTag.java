// Stand-in for Minecraft 1.20.1 net.minecraft.nbt.DoubleTag (read from and written to real NBT files).
package net.minecraft.nbt;

public record DoubleTag(double value) implements Tag {
    @Override
    public DoubleTag m_6426_() {
        return this;
    }

    @Override
    public String toString() {
        return value + "d";
    }
}
