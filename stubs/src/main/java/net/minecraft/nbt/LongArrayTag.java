// Stand-in for Minecraft 1.20.1 net.minecraft.nbt.LongArrayTag (read from and written to real NBT files).
package net.minecraft.nbt;

import java.util.Arrays;

public record LongArrayTag(long[] value) implements Tag {
    @Override
    public LongArrayTag m_6426_() {
        return new LongArrayTag(value.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongArrayTag t && Arrays.equals(t.value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        // Minecraft writes [L;1L,2L] here; this stub writes [L;1, 2] instead.
        return "[L;" + Arrays.toString(value).substring(1);
    }
}
