// Stand-in for Minecraft 1.20.1 net.minecraft.nbt.ListTag (only the members the mod calls, plus List behaviour).
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

// All elements share one tag type, as in Minecraft; an empty list takes the type of its first element.
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    byte elementType;

    public ListTag() {
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag set(int index, Tag tag) {
        checkType(tag);
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        checkType(tag);
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        Tag old = list.remove(index);
        if (list.isEmpty()) {
            elementType = 0;
        }
        return old;
    }

    private void checkType(Tag tag) {
        byte type = NbtIo.typeOf(tag);
        if (list.isEmpty()) {
            elementType = type;
        } else if (type != elementType) {
            throw new UnsupportedOperationException("Trying to add tag of type " + type + " to list of " + elementType);
        }
    }

    public CompoundTag m_128728_(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public int m_128763_(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof IntTag i ? i.value() : 0;
    }

    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        copy.elementType = elementType;
        for (Tag tag : list) {
            copy.list.add(tag.m_6426_());
        }
        return copy;
    }

    @Override
    public String toString() {
        // Elements are joined by a comma and a space, as ArrayList does; Minecraft's list text has
        // only a comma between elements.
        return list.toString();
    }
}
