// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.block.entity.BlockEntity (only the members the mod calls).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/** Keeps whatever NBT it is loaded with: the pack's node blocks keep a "data" compound, command blocks a "Command". */
public class BlockEntity {
    private final BlockPos pos;
    private BlockState state;
    private CompoundTag saved = new CompoundTag();
    private boolean changed;

    /** Host side. */
    public BlockEntity(BlockPos pos, BlockState state) {
        this.pos = pos;
        this.state = state;
    }

    public CompoundTag m_187482_() {
        return saved.m_6426_();
    }

    public void m_142466_(CompoundTag tag) {
        CompoundTag copy = tag.m_6426_();
        copy.m_128473_("id");
        copy.m_128473_("x");
        copy.m_128473_("y");
        copy.m_128473_("z");
        saved = copy;
    }

    public void m_6596_() {
        changed = true;
    }

    /** Host side. */
    public BlockPos pos() {
        return pos;
    }

    /** Host side. */
    public BlockState state() {
        return state;
    }

    /** Host side: the level updates the state when the same block is set again with other property values. */
    public void setState(BlockState state) {
        this.state = state;
    }

    /** Host side: whether {@code setChanged} was called since the block entity was made. */
    public boolean isChanged() {
        return changed;
    }
}
