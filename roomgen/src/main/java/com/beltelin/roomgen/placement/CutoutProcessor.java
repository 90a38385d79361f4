/*
 * Structure processor that, while the cutout config switch is on, turns each template block whose
 * state carries the liminalstone tag into plain air during placement; every other block passes
 * through unchanged.
 */
package com.beltelin.roomgen.placement;

import com.beltelin.roomgen.config.RoomgenConfig;
import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Replaces blocks tagged {@code kubejs:liminalstone} with air when the cutout processor is enabled in the config.
 */
public class CutoutProcessor extends StructureProcessor {
    public static final TagKey<Block> LIMINALSTONE_TAG =
            TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("kubejs", "liminalstone"));

    /**
     * Codec.unit gives a processor type with no serialized fields; decoding always yields a fresh
     * instance.
     */
    public static final StructureProcessorType<CutoutProcessor> TYPE = () -> Codec.unit(CutoutProcessor::new);

    @Override
    public StructureTemplate.StructureBlockInfo m_7382_(
            LevelReader level,
            BlockPos pos,
            BlockPos pivot,
            StructureTemplate.StructureBlockInfo blockInfo,
            StructureTemplate.StructureBlockInfo relativeBlockInfo,
            StructurePlaceSettings settings) {

        // The config is read once per processed block, so a change takes effect from the next
        // block, even partway through a template.
        if (!RoomgenConfig.USE_CUTOUT_PROCESSOR.get()) {
            return relativeBlockInfo;
        }

        // The tag is tested on the incoming world-positioned info, while the replacement keeps the
        // relative info's position and NBT and swaps only the state, to air's default state.
        if (blockInfo.f_74676_().m_204336_(LIMINALSTONE_TAG)) {
            return new StructureTemplate.StructureBlockInfo(
                    relativeBlockInfo.f_74675_(),
                    Blocks.f_50016_.m_49966_(),
                    relativeBlockInfo.f_74677_());
        }

        return relativeBlockInfo;
    }

    @Override
    protected StructureProcessorType<?> m_6953_() {
        return TYPE;
    }
}
