// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.block.Blocks (only the members the mod calls).
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;

/** The vanilla blocks the mod uses; each registers itself in ForgeRegistries.BLOCKS under its id. */
public class Blocks {
    private static final BlockEntityType<BlockEntity> CONTAINER = new BlockEntityType<>(BlockEntity::new);
    private static final BlockEntityType<BlockEntity> COMMAND = new BlockEntityType<>((pos, state) -> {
        BlockEntity be = new BlockEntity(pos, state);
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Command", "");
        be.m_142466_(tag);
        return be;
    });

    public static final Block f_50016_ = vanilla("air", new Block());
    public static final Block f_50752_ = vanilla("bedrock", new Block());
    public static final Block f_50272_ = vanilla("command_block", new Block(COMMAND));
    public static final Block f_50447_ = vanilla("repeating_command_block", new Block(COMMAND));
    public static final Block f_50448_ = vanilla("chain_command_block", new Block(COMMAND));

    static {
        // Named by the mod only as ids (generated templates, room classification).
        List<Integer> levels = new ArrayList<>();
        for (int i = 15; i >= 0; i--) {
            levels.add(i);
        }
        vanilla("light", new Block(new Property<>("level", levels), new Property<>("waterlogged", List.of(false, true))));
        vanilla("spawner", new Block(CONTAINER));
        for (String container : List.of("chest", "trapped_chest", "barrel", "dispenser", "dropper", "hopper")) {
            vanilla(container, new Block(CONTAINER));
        }
    }

    private Blocks() {
    }

    /** Registers the block under minecraft:{@code path} in ForgeRegistries.BLOCKS. */
    private static Block vanilla(String path, Block block) {
        ForgeRegistries.BLOCKS.register(new ResourceLocation("minecraft", path), block);
        return block;
    }
}
