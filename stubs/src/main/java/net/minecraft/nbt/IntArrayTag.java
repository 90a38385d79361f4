// Stand-in for Minecraft 1.20.1 net.minecraft.nbt.IntArrayTag (read from and written to real NBT files).
package net.minecraft.nbt;

import java.util.Arrays;

public record IntArrayTag(int[] value) implements Tag {
    @Override
    public IntArrayTag m_6426_() {
        return new IntArrayTag(value.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntArrayTag t && Arrays.equals(t.value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        // Minecraft writes [I;1,2] here; this stub writes [I;1, 2] instead.
        return "[I;" + Arrays.toString(value).substring(1);
    }
}
