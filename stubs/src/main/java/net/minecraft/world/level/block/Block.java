// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.block.Block (only the members the mod calls).
package net.minecraft.world.level.block;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;

public class Block {
    private final List<Property<?>> properties;
    private final BlockEntityType<?> blockEntityType;
    private final Set<TagKey<Block>> tags = new HashSet<>();
    private final BlockState defaultState;

    /** Host side: a block with the given state properties (each defaulting to its first value). */
    public Block(Property<?>... properties) {
        this(null, properties);
    }

    /** Host side: a block that gets a block entity of the given type wherever it is set in a level. */
    public Block(BlockEntityType<?> blockEntityType, Property<?>... properties) {
        this.blockEntityType = blockEntityType;
        this.properties = List.of(properties);
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : properties) {
            values.put(property, property.values().get(0));
        }
        this.defaultState = new BlockState(this, values);
    }

    public BlockState m_49966_() {
        return defaultState;
    }

    /** Host side: the state properties of this block. */
    public List<Property<?>> properties() {
        return properties;
    }

    /** Host side: the type of block entity this block carries, or null. */
    public BlockEntityType<?> blockEntityType() {
        return blockEntityType;
    }

    /** Host side: puts this block in a block tag (as the pack's tag files would). */
    public Block addTag(TagKey<Block> tag) {
        tags.add(tag);
        return this;
    }

    /** Host side. */
    public boolean hasTag(TagKey<Block> tag) {
        return tags.contains(tag);
    }

    @Override
    public String toString() {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(this);
        return "Block{" + id + "}";
    }
}
