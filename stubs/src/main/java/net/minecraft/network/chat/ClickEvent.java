// Stand-in for Minecraft 1.20.1 net.minecraft.network.chat.ClickEvent (only the members the mod calls).
package net.minecraft.network.chat;

public record ClickEvent(ClickEvent.Action action, String value) {
    public enum Action {
        RUN_COMMAND
    }
}
