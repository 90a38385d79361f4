// Stand-in for Minecraft 1.20.1 net.minecraft.client.gui.GuiGraphics (only the members the mod calls).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

/** Draws nothing: keeps every string it was asked to draw, so the host can read what the HUD drew. */
public class GuiGraphics {
    private final List<String> drawnStrings = new ArrayList<>();

    /** Host side. */
    public GuiGraphics() {
    }

    // Fills are not kept.
    public void m_280509_(int x1, int y1, int x2, int y2, int argb) {
    }

    // Returns the x after the text, with the default font's 6-pixel advance per character.
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        drawnStrings.add(text);
        return x + 6 * text.length() + (shadow ? 1 : 0);
    }

    /** Host side: every string drawn, in order. */
    public List<String> drawnStrings() {
        return drawnStrings;
    }
}
