// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.saveddata.SavedData (only the members the mod calls).
package net.minecraft.world.level.saveddata;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public abstract class SavedData {
    private boolean dirty;

    public abstract CompoundTag m_7176_(CompoundTag tag);

    public void m_77762_() {
        setDirty(true);
    }

    /** Host side. */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /** Host side: writes this data to {@code file} as gzip NBT ({@code data} compound) if it is dirty. */
    public void save(Path file) throws IOException {
        if (!dirty) {
            return;
        }
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", m_7176_(new CompoundTag()));
        root.m_128405_("DataVersion", 3465);
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            NbtIo.writeCompressed(root, out);
        }
        dirty = false;
    }
}
