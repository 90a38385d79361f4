// Stand-in for Forge 47 net.minecraftforge.registries.ForgeRegistries (the block and block entity type registries).
package net.minecraftforge.registries;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class ForgeRegistries {
    private static final Map<ResourceLocation, ForgeRegistry<?>> BY_NAME = new HashMap<>();

    public static final IForgeRegistry<Block> BLOCKS = create(new ResourceLocation("minecraft", "block"));
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            create(new ResourceLocation("minecraft", "block_entity_type"));

    static {
        // Blocks' static init registers the vanilla blocks into BLOCKS under their ids.
        Object touch = Blocks.f_50016_;
    }

    private static <V> ForgeRegistry<V> create(ResourceLocation name) {
        ForgeRegistry<V> registry = new ForgeRegistry<>(name);
        BY_NAME.put(name, registry);
        return registry;
    }

    // Host-side: the registry for a registry key (BLOCKS for minecraft:block, ...); one is made on
    // first use for a vanilla registry Forge has no field for (e.g. minecraft:worldgen/structure_processor).
    @SuppressWarnings("unchecked")
    public static synchronized <V> IForgeRegistry<V> registry(ResourceKey<? extends Registry<V>> key) {
        ResourceLocation name = key.m_135782_();
        ForgeRegistry<?> registry = BY_NAME.get(name);
        return (IForgeRegistry<V>) (registry != null ? registry : create(name));
    }
}
