/*
 * Structure processor used while a template is placed. Each block of the three checked types is
 * replaced by the default state of Blocks.f_50016_ with no NBT, and the block's trimmed Command
 * tag is reported to CommandBlockConversionQueue. FeaturePlacement parses such a command into a
 * feature type and one key/value pair, positioned one block lower on x and z than the command
 * block.
 */
package com.beltelin.roomgen.placement;

import com.beltelin.roomgen.config.RoomgenConfig;
import com.mojang.serialization.Codec;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Strips command blocks during template assembly and queues deferred
 * {@code kubejs:feature_node} conversions for recognised functions.
 */
public class CommandBlockProcessor extends StructureProcessor {
    /**
     * Codec.unit gives a stateless processor; every decode yields a new default instance.
     */
    public static final StructureProcessorType<CommandBlockProcessor> TYPE =
        () -> Codec.unit(CommandBlockProcessor::new);

    @Override
    public StructureTemplate.StructureBlockInfo m_7382_(
        final LevelReader level,
        final BlockPos pos,
        final BlockPos pivot,
        final StructureTemplate.StructureBlockInfo blockInfo,
        final StructureTemplate.StructureBlockInfo relativeBlockInfo,
        final StructurePlaceSettings settings
    ) {
        // Rechecking the config per block lets an already attached processor pass every block
        // through once stripping is switched off.
        if (!RoomgenConfig.STRIP_COMMAND_BLOCKS.get()) {
            return relativeBlockInfo;
        }
        // The type and NBT come from blockInfo, while the position reported and returned comes
        // from relativeBlockInfo, which the queue treats as the world position.
        final BlockState state = blockInfo.f_74676_();
        if (!state.m_60713_(Blocks.f_50272_)
            && !state.m_60713_(Blocks.f_50448_)
            && !state.m_60713_(Blocks.f_50447_)) {
            return relativeBlockInfo;
        }
        final String command = readCommand(blockInfo.f_74677_());
        CommandBlockConversionQueue.noteCommandBlock(relativeBlockInfo.f_74675_(), command);
        return new StructureTemplate.StructureBlockInfo(
            relativeBlockInfo.f_74675_(), Blocks.f_50016_.m_49966_(), null);
    }

    /**
     * A null tag or a missing Command key yields an empty string, which fromCommand turns into no
     * feature.
     */
    private static String readCommand(final CompoundTag nbt) {
        if (nbt != null && nbt.m_128441_("Command")) {
            return nbt.m_128461_("Command").trim();
        }
        return "";
    }

    @Override
    protected StructureProcessorType<?> m_6953_() {
        return TYPE;
    }

    public record FeaturePlacement(BlockPos pos, String featureType, String subKey, String subValue) {
        static Optional<FeaturePlacement> fromCommand(final BlockPos commandBlockPos, final String rawCommand) {
            if (rawCommand.isEmpty()) return Optional.empty();
            // One leading slash is dropped and the rest lower-cased, so "/Function
            // backrooms:Common_Loot" matches the common loot case.
            String command = rawCommand.startsWith("/") ? rawCommand.substring(1) : rawCommand;
            command = command.toLowerCase(Locale.ROOT);
            // Every feature lands one block lower on x and z than the command block; a command
            // block at (10, 64, 10) gives a node at (9, 64, 9).
            final BlockPos lootPos = commandBlockPos.m_7918_(-1, 0, -1);

            // Exact matches only; a command with extra arguments after the function name yields no
            // feature.
            if (command.equals("function backrooms:common_loot")
                || command.equals("function backrooms:common_loot_infinite")) {
                return Optional.of(new FeaturePlacement(lootPos, "loot", "loot_type", "common"));
            }
            if (command.equals("function backrooms:common_water_loot")) {
                return Optional.of(new FeaturePlacement(lootPos, "loot", "loot_type", "water"));
            }
            // Whatever follows the prefix becomes the mob type verbatim: "function
            // backrooms:spawner_zombie" gives mob_type "zombie", and the bare prefix gives an
            // empty mob type.
            if (command.startsWith("function backrooms:spawner_")) {
                final String mob = command.substring("function backrooms:spawner_".length());
                return Optional.of(new FeaturePlacement(lootPos, "spawner", "mob_type", mob));
            }
            return Optional.empty();
        }
    }
}
