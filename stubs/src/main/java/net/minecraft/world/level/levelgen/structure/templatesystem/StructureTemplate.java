// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate (only the members the mod calls).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;

/** A structure template: its size and its blocks (relative position, state, block-entity NBT). No rotation or mirroring. */
public class StructureTemplate {
    private static final int TAG_INT = 3;
    private static final int TAG_COMPOUND = 10;

    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private Vec3i size = new Vec3i(0, 0, 0);

    public StructureTemplate() {
    }

    /** Reads {@code size}, {@code palette} (Name, Properties) and {@code blocks} (pos, state, nbt); blocks are looked up by id in the block registry. */
    public void m_246595_(HolderGetter<Block> blockGetter, CompoundTag tag) {
        // This stub ignores blockGetter and reads only the single palette list. The game looks
        // blocks up through blockGetter, also reads the palettes list that holds several palettes,
        // and reads the entities list.
        blocks.clear();
        ListTag sizeTag = tag.m_128437_("size", TAG_INT);
        size = new Vec3i(sizeTag.m_128763_(0), sizeTag.m_128763_(1), sizeTag.m_128763_(2));

        ListTag paletteTag = tag.m_128437_("palette", TAG_COMPOUND);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) {
            palette.add(readState(paletteTag.m_128728_(i)));
        }

        ListTag blocksTag = tag.m_128437_("blocks", TAG_COMPOUND);
        for (int i = 0; i < blocksTag.size(); i++) {
            CompoundTag entry = blocksTag.m_128728_(i);
            ListTag pos = entry.m_128437_("pos", TAG_INT);
            int index = entry.m_128451_("state");
            BlockState state = index >= 0 && index < palette.size() ? palette.get(index) : Blocks.f_50016_.m_49966_();
            CompoundTag nbt = entry.m_128441_("nbt") ? entry.m_128469_("nbt") : null;
            blocks.add(new StructureBlockInfo(
                new BlockPos(pos.m_128763_(0), pos.m_128763_(1), pos.m_128763_(2)), state, nbt));
        }
    }

    private static BlockState readState(CompoundTag entry) {
        Block block = null;
        try {
            block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(entry.m_128461_("Name")));
        } catch (RuntimeException invalidId) {
            // an invalid id reads as air, as in the game
        }
        if (block == null) {
            return Blocks.f_50016_.m_49966_();
        }
        BlockState state = block.m_49966_();
        if (entry.m_128441_("Properties")) {
            CompoundTag props = entry.m_128469_("Properties");
            for (Property<?> property : block.properties()) {
                if (props.m_128441_(property.getName())) {
                    state = withValue(state, property, props.m_128461_(property.getName()));
                }
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String text) {
        return property.parseValue(text).map(v -> state.m_61124_(property, v)).orElse(state);
    }

    public Vec3i m_163801_() {
        return size;
    }

    public List<StructureBlockInfo> m_74603_(BlockPos pos, StructurePlaceSettings settings, Block block) {
        List<StructureBlockInfo> found = new ArrayList<>();
        for (StructureBlockInfo info : blocks) {
            if (info.f_74676_().m_60713_(block)) {
                found.add(new StructureBlockInfo(offset(info.f_74675_(), pos), info.f_74676_(), info.f_74677_()));
            }
        }
        return found;
    }

    /** Runs the settings' processors on every block, then sets each resulting state and loads its block-entity NBT. */
    public boolean m_230328_(ServerLevelAccessor level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings,
            RandomSource random, int flags) {
        // This placement leaves out the settings' bounding-box clipping, fluid handling, entity
        // placement and the shape and neighbour updates that the game's placement also does.
        if (blocks.isEmpty()) {
            return false;
        }
        for (StructureBlockInfo raw : blocks) {
            StructureBlockInfo info = new StructureBlockInfo(offset(raw.f_74675_(), pos), raw.f_74676_(),
                raw.f_74677_() != null ? raw.f_74677_().m_6426_() : null);
            for (StructureProcessor processor : settings.processors) {
                if (info == null) {
                    break;
                }
                info = processor.m_7382_(level, pos, pivot, raw, info, settings);
            }
            if (info == null) {
                continue;
            }
            BlockPos at = info.f_74675_();
            if (info.f_74677_() != null) {
                // as the game does: clear the spot first, so the block entity is made afresh
                level.m_7731_(at, Blocks.f_50016_.m_49966_(), 20);
            }
            if (level.m_7731_(at, info.f_74676_(), flags) && info.f_74677_() != null) {
                BlockEntity blockEntity = level.m_7702_(at);
                if (blockEntity != null) {
                    blockEntity.m_142466_(info.f_74677_());
                }
            }
        }
        return true;
    }

    private static BlockPos offset(BlockPos relative, BlockPos origin) {
        return relative.m_7918_(origin.m_123341_(), origin.m_123342_(), origin.m_123343_());
    }

    public record StructureBlockInfo(BlockPos f_74675_, BlockState f_74676_, CompoundTag f_74677_) {
    }
}
