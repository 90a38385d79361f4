/*
 * Holds the deferred registers for blocks and block entity types under the beltelin_roomgen
 * namespace; no entries are added in this class.
 */
package com.beltelin.roomgen.init;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

public final class ModBlocks {
    public static final DeferredRegister<Block>                       BLOCKS         =
            DeferredRegister.create(ForgeRegistries.BLOCKS,         "beltelin_roomgen");
    /**
     * Uses the same namespace as BLOCKS, so block entity ids share the beltelin_roomgen prefix.
     */
    public static final DeferredRegister<BlockEntityType<?>>          BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "beltelin_roomgen");

    /**
     * Static holder only; never instantiated.
     */
    private ModBlocks() {}
}
