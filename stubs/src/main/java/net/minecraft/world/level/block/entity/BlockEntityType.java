// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.block.entity.BlockEntityType (only the members the mod calls).
package net.minecraft.world.level.block.entity;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    private final BiFunction<BlockPos, BlockState, T> factory;

    /** Host side: a type whose block entities are made by {@code factory}. */
    public BlockEntityType(BiFunction<BlockPos, BlockState, T> factory) {
        this.factory = factory;
    }

    /** Host side: a new block entity of this type at {@code pos}. */
    public T create(BlockPos pos, BlockState state) {
        return factory.apply(pos, state);
    }
}
