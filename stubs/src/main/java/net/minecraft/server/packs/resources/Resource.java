// Stand-in for Minecraft 1.20.1 net.minecraft.server.packs.resources.Resource (only the members the mod calls).
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class Resource {
    private final Path file;

    /** Host side: a resource read from {@code file}. */
    public Resource(Path file) {
        this.file = file;
    }

    public InputStream m_215507_() throws IOException {
        return Files.newInputStream(file);
    }
}
