// Stand-in for Minecraft 1.20.1 net.minecraft.nbt.CompoundTag (only the members the mod calls).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class CompoundTag implements Tag {
    /**
     * Keys keep insertion order here; Minecraft's CompoundTag uses a HashMap, so its iteration
     * order is not insertion order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {
    }

    // Host side: the keys present, and the tag under a key (null when absent).
    public Set<String> keys() {
        return tags.keySet();
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    // Type 99 means "any number", as in Minecraft.
    public boolean m_128425_(String key, int type) {
        Tag tag = tags.get(key);
        if (tag == null) {
            return false;
        }
        int actual = NbtIo.typeOf(tag);
        return actual == type || type == 99 && actual >= 1 && actual <= 6;
    }

    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public String m_128461_(String key) {
        return tags.get(key) instanceof StringTag s ? s.value() : "";
    }

    public int m_128451_(String key) {
        Number n = number(tags.get(key));
        if (n instanceof Float || n instanceof Double) {
            return (int) Math.floor(n.doubleValue());
        }
        return n == null ? 0 : n.intValue();
    }

    public boolean m_128471_(String key) {
        Number n = number(tags.get(key));
        return n != null && n.byteValue() != 0;
    }

    private static Number number(Tag tag) {
        if (tag instanceof ByteTag t) {
            return t.value();
        } else if (tag instanceof ShortTag t) {
            return t.value();
        } else if (tag instanceof IntTag t) {
            return t.value();
        } else if (tag instanceof LongTag t) {
            return t.value();
        } else if (tag instanceof FloatTag t) {
            return t.value();
        } else if (tag instanceof DoubleTag t) {
            return t.value();
        }
        return null;
    }

    // An empty list, or one of another element type, reads as a new empty list (as in Minecraft).
    public ListTag m_128437_(String key, int elementType) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.elementType == elementType)) {
            return list;
        }
        return new ListTag();
    }

    public void m_128359_(String key, String value) {
        tags.put(key, new StringTag(value));
    }

    public void m_128405_(String key, int value) {
        tags.put(key, new IntTag(value));
    }

    public void m_128379_(String key, boolean value) {
        tags.put(key, new ByteTag(value ? (byte) 1 : (byte) 0));
    }

    public Tag m_128365_(String key, Tag value) {
        return tags.put(key, value);
    }

    public void m_128473_(String key) {
        tags.remove(key);
    }

    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.m_6426_()));
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && c.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return tags.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue()).collect(Collectors.joining(",", "{", "}"));
    }
}
