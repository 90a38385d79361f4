// Stand-in for Minecraft 1.20.1 net.minecraft.nbt.IntTag (read from and written to real NBT files).
package net.minecraft.nbt;

public record IntTag(int value) implements Tag {
    public static IntTag m_128679_(int value) {
        return new IntTag(value);
    }

    @Override
    public IntTag m_6426_() {
        return this;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
