// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager (only the members the mod calls).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Serves templates from {@code data/<namespace>/structures/<path>.nbt} of the resource manager, cached by id. */
public class StructureTemplateManager {
    private static final Logger LOGGER = LogManager.getLogger();

    private final ResourceManager resources;
    private final Map<ResourceLocation, Optional<StructureTemplate>> cache = new HashMap<>();

    /** Host side. */
    public StructureTemplateManager(ResourceManager resources) {
        this.resources = resources;
    }

    public Optional<StructureTemplate> m_230407_(ResourceLocation id) {
        return cache.computeIfAbsent(id, this::load);
    }

    private Optional<StructureTemplate> load(ResourceLocation id) {
        // Only the resource manager is searched here, and the NBT is not upgraded by data fixers.
        // The game first looks in the world's generated structures folder and updates old
        // templates to the current data version.
        ResourceLocation file = new ResourceLocation(id.m_135827_(), "structures/" + id.m_135815_() + ".nbt");
        Optional<Resource> resource = resources.m_213713_(file);
        if (resource.isEmpty()) {
            return Optional.empty();
        }
        try (InputStream in = resource.get().m_215507_()) {
            StructureTemplate template = new StructureTemplate();
            template.m_246595_(null, NbtIo.m_128939_(in));
            return Optional.of(template);
        } catch (Exception e) {
            LOGGER.error("Couldn't load structure {}", id, e);
            return Optional.empty();
        }
    }
}
