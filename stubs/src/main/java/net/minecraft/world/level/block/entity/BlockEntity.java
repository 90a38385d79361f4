// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.block.entity.BlockEntity (only the members the mod calls).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/** Keeps whatever NBT it is loaded with: the pack's node blocks keep a "data" compound, command blocks a "Command". */
public class BlockEntity {
    private CompoundTag saved = new CompoundTag();

    /** Host side: the position and state are not kept, as nothing reads them back. */
    public BlockEntity(BlockPos pos, BlockState state) {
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

    // The level saves every block entity, so nothing is marked.
    public void m_6596_() {
    }
}
