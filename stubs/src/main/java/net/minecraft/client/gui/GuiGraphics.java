// Stand-in for Minecraft 1.20.1 net.minecraft.client.gui.GuiGraphics (only the members the mod calls).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

/** Draws nothing: keeps every fill and string it was asked to draw, so the host can read what the HUD drew. */
public class GuiGraphics {
    /** A filled rectangle from (x1, y1) to (x2, y2) in ARGB colour. */
    public record Fill(int x1, int y1, int x2, int y2, int argb) {
    }

    private final List<Fill> fills = new ArrayList<>();
    private final List<String> drawnStrings = new ArrayList<>();

    /** Host side. */
    public GuiGraphics() {
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int argb) {
        fills.add(new Fill(x1, y1, x2, y2, argb));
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

    /** Host side: every fill, in order. */
    public List<Fill> fills() {
        return fills;
    }
}
