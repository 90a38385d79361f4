// Stand-in for Minecraft 1.20.1 net.minecraft.client.gui.Font (the mod only passes it along).
package net.minecraft.client.gui;

public class Font {
    /** Host side. */
    public Font() {
    }
}
