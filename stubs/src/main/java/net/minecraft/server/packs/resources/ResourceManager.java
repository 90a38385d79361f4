// Stand-in for Minecraft 1.20.1 net.minecraft.server.packs.resources.ResourceManager (only the members the mod calls).
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

/** Serves the files of one datapack folder: {@code <folder>/data/<namespace>/<path>} is the resource {@code namespace:path}. */
public class ResourceManager {
    private final Path dataDir;

    /** Host side: a resource manager over a datapack folder (the one holding {@code data/}). */
    public ResourceManager(Path datapackFolder) {
        this.dataDir = datapackFolder.resolve("data");
    }

    /** Every file below {@code data/<namespace>/<folder>/} whose id passes {@code filter}, sorted by id. */
    public Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter) {
        // Sorted by the id's text, namespace first, unlike Minecraft, whose listResources sorts by
        // ResourceLocation order, which compares the path before the namespace.
        Map<String, ResourceLocation> ids = new TreeMap<>();
        Map<ResourceLocation, Resource> found = new LinkedHashMap<>();
        if (!Files.isDirectory(dataDir)) {
            return found;
        }
        try (Stream<Path> namespaces = Files.list(dataDir)) {
            for (Path nsDir : namespaces.filter(Files::isDirectory).toList()) {
                Path root = nsDir.resolve(folder);
                if (!Files.isDirectory(root)) {
                    continue;
                }
                List<Path> files;
                try (Stream<Path> walk = Files.walk(root)) {
                    files = walk.filter(Files::isRegularFile).toList();
                }
                for (Path file : files) {
                    String path = nsDir.relativize(file).toString().replace('\\', '/');
                    ResourceLocation id = ResourceLocation.m_135820_(nsDir.getFileName() + ":" + path);
                    if (id != null && filter.test(id)) {
                        ids.put(id.toString(), id);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (ResourceLocation id : ids.values()) {
            found.put(id, new Resource(file(id)));
        }
        return found;
    }

    public Optional<Resource> m_213713_(ResourceLocation id) {
        Path file = file(id);
        return Files.isRegularFile(file) ? Optional.of(new Resource(file)) : Optional.empty();
    }

    private Path file(ResourceLocation id) {
        return dataDir.resolve(id.m_135827_()).resolve(id.m_135815_());
    }
}
