// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.block.state.properties.Property (only the members the mod calls).
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

public class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    /** Host side: a property with its name and allowed values; the first value is the default. */
    public Property(String name, List<T> values) {
        this.name = name;
        this.values = List.copyOf(values);
    }

    /** Host side. */
    public String getName() {
        return name;
    }

    /** Host side: the allowed values, default first. */
    public List<T> values() {
        return values;
    }

    /** Host side: the value whose name is {@code text} (as in {@code facing=north}), if allowed. */
    public Optional<T> parseValue(String text) {
        for (T value : values) {
            if (valueName(value).equals(text)) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }

    /** Host side: the name of a value as written in block-state strings and NBT. */
    public String valueName(T value) {
        // Minecraft's enum properties take the name from getSerializedName; this stub uses the
        // lowercased constant name instead.
        if (value instanceof Enum<?> e) {
            return e.name().toLowerCase(Locale.ROOT);
        }
        return String.valueOf(value);
    }

    @Override
    public String toString() {
        return name;
    }
}
