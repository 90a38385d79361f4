// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.item.ItemEntity (only the members the mod calls).
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private final ItemStack item;

    /** Host side: an item stack lying at x, y, z. */
    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(level);
        this.item = item;
        // Minecraft's constructor also gives the item a small random motion; this stub sets none.
        m_6034_(x, y, z);
    }

    public ItemStack m_32055_() {
        return item;
    }
}
