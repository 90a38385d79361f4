// Stand-in for Minecraft 1.20.1 net.minecraft.nbt.LongTag (read from and written to real NBT files).
package net.minecraft.nbt;

public record LongTag(long value) implements Tag {
    @Override
    public LongTag m_6426_() {
        return this;
    }

    @Override
    public String toString() {
        return value + "L";
    }
}
