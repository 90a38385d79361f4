// Stand-in for Minecraft 1.20.1 net.minecraft.nbt.ShortTag (read from and written to real NBT files).
package net.minecraft.nbt;

public record ShortTag(short value) implements Tag {
    @Override
    public ShortTag m_6426_() {
        return this;
    }

    @Override
    public String toString() {
        return value + "s";
    }
}
