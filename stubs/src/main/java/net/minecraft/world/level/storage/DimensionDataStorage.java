// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.storage.DimensionDataStorage (only the members the mod calls).
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Saved data of one dimension, kept as {@code <dataFolder>/<name>.dat}. */
public class DimensionDataStorage {
    private static final Logger LOGGER = LogManager.getLogger();

    private final Path dataFolder;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    /** Host side: storage over a data folder (e.g. {@code <world>/data}). */
    public DimensionDataStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> loader, Supplier<T> factory, String name) {
        @SuppressWarnings("unchecked")
        T cached = (T) cache.get(name);
        if (cached != null) {
            return cached;
        }
        T data = null;
        Path file = dataFolder.resolve(name + ".dat");
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                data = loader.apply(NbtIo.m_128939_(in).m_128469_("data"));
            } catch (Exception e) {
                LOGGER.error("Error loading saved data: {}", name, e);
            }
        }
        if (data == null) {
            data = factory.get();
        }
        cache.put(name, data);
        return data;
    }

    /** Host side: writes every dirty saved data to its file. */
    public void save() {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            try {
                e.getValue().save(dataFolder.resolve(e.getKey() + ".dat"));
            } catch (IOException ex) {
                // A failed write throws here and skips all data after it in the cache. In the game
                // the failure is only logged, and saving goes on.
                throw new UncheckedIOException("Could not save data " + e.getKey(), ex);
            }
        }
    }
}
