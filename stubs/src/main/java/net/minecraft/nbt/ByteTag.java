// Stand-in for Minecraft 1.20.1 net.minecraft.nbt.ByteTag (read from and written to real NBT files).
package net.minecraft.nbt;

public record ByteTag(byte value) implements Tag {
    @Override
    public ByteTag m_6426_() {
        return this;
    }

    @Override
    public String toString() {
        return value + "b";
    }
}
