// Stand-in for Minecraft 1.20.1 net.minecraft.core.registries.Registries (only the members the mod calls).
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;

public final class Registries {
    public static final ResourceKey<Registry<Block>> f_256747_ = ResourceKey.forRegistry(new ResourceLocation("block"));
    public static final ResourceKey<Registry<Level>> f_256858_ = ResourceKey.forRegistry(new ResourceLocation("dimension"));
    public static final ResourceKey<Registry<StructureProcessorType<?>>> f_256983_ =
            ResourceKey.forRegistry(new ResourceLocation("worldgen/structure_processor"));

    private Registries() {
    }
}
