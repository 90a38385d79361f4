// Stand-in for Minecraft 1.20.1 net.minecraft.server.level.TicketType (only the members the mod calls).
package net.minecraft.server.level;

import java.util.Comparator;

public class TicketType<T> {
    private final String name;
    // Ticks a ticket of this type lives after it was last added; 0 = until removed.
    final long lifespan;

    private TicketType(String name, long lifespan) {
        this.name = name;
        this.lifespan = lifespan;
    }

    public static <T> TicketType<T> m_9465_(String name, Comparator<T> comparator, long lifespan) {
        // Tickets here are told apart by their value's equals, so the ordering is not needed.
        return new TicketType<>(name, lifespan);
    }

    @Override
    public String toString() {
        return name;
    }
}
