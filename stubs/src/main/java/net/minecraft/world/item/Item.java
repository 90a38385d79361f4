// Stand-in for Minecraft 1.20.1 net.minecraft.world.item.Item (only the members the mod calls).
package net.minecraft.world.item;

public class Item {
    /** Host side. */
    public Item() {
    }
}
