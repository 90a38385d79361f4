// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.player.Inventory (only the members the mod calls).
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    private static final int SIZE = 36;

    // The 36 main slots, empty at first; the host puts stacks in with set(slot, stack).
    public final NonNullList<ItemStack> f_35974_ = new NonNullList<>();

    Inventory() {
        for (int i = 0; i < SIZE; i++) {
            f_35974_.add(new ItemStack(null, 0));
        }
    }
}
