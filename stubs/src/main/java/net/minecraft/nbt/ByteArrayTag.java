// Stand-in for Minecraft 1.20.1 net.minecraft.nbt.ByteArrayTag (read from and written to real NBT files).
package net.minecraft.nbt;

import java.util.Arrays;

public record ByteArrayTag(byte[] value) implements Tag {
    @Override
    public ByteArrayTag m_6426_() {
        return new ByteArrayTag(value.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArrayTag t && Arrays.equals(t.value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        // Minecraft writes [B;1B,2B] here; this stub writes [B;1, 2] instead.
        return "[B;" + Arrays.toString(value).substring(1);
    }
}
