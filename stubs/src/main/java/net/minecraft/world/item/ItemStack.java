// Stand-in for Minecraft 1.20.1 net.minecraft.world.item.ItemStack (only the members the mod calls).
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public class ItemStack {
    private final Item item;
    private final int count;
    private CompoundTag tag;

    /** Host side: a stack of {@code count} items; a null item or a count of 0 is an empty stack. */
    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean m_41619_() {
        return item == null || count <= 0;
    }

    public boolean m_150930_(Item other) {
        return item == other;
    }

    public CompoundTag m_41784_() {
        if (tag == null) {
            tag = new CompoundTag();
        }
        return tag;
    }

    /** Stores the name as the game does, as JSON text under {@code display.Name}. */
    public ItemStack m_41714_(Component name) {
        CompoundTag display = m_41784_().m_128441_("display") ? m_41784_().m_128469_("display") : new CompoundTag();
        String text = name.getString().replace("\\", "\\\\").replace("\"", "\\\"");
        display.m_128359_("Name", "{\"text\":\"" + text + "\"}");
        m_41784_().m_128365_("display", display);
        return this;
    }

    /** Host side: the stack's NBT, or null if it has none. */
    public CompoundTag tag() {
        return tag;
    }
}
