// Stand-in for Minecraft 1.20.1 net.minecraft.network.chat.HoverEvent (only the members the mod calls).
package net.minecraft.network.chat;

public class HoverEvent {
    // Nothing reads a hover event back, so what it shows is not kept.
    public <T> HoverEvent(Action<T> action, T value) {
    }

    public static class Action<T> {
        public static final Action<Component> f_130831_ = new Action<>("show_text");

        private final String name;

        private Action(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
