// Stand-in for Forge 47 net.minecraftforge.eventbus.api.IEventBus (only the members the mod calls).
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    // An object: its @SubscribeEvent instance methods; a Class: its @SubscribeEvent static methods.
    void register(Object target);

    <T extends Event> void addListener(Consumer<T> consumer);

    // Returns true when the event was canceled.
    boolean post(Event event);
}
