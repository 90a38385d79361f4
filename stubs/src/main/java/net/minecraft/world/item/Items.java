// Stand-in for Minecraft 1.20.1 net.minecraft.world.item.Items (only the members the mod calls).
package net.minecraft.world.item;

public class Items {
    public static final Item f_42522_ = new Item();

    private Items() {
    }
}
