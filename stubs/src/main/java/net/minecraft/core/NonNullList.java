// Stand-in for Minecraft 1.20.1 net.minecraft.core.NonNullList (a list that refuses nulls).
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Minecraft's NonNullList has no public constructor; instances come from factories such as create.
 */
public class NonNullList<E> extends AbstractList<E> {
    private final List<E> items = new ArrayList<>();

    public NonNullList() {
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public E set(int index, E value) {
        return items.set(index, Objects.requireNonNull(value));
    }

    @Override
    public void add(int index, E value) {
        items.add(index, Objects.requireNonNull(value));
    }

    @Override
    public E remove(int index) {
        return items.remove(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
