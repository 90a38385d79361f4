// Stand-in for Brigadier's com.mojang.brigadier.suggestion.Suggestions (the suggested texts).
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private final List<String> texts;

    public Suggestions(List<String> texts) {
        this.texts = List.copyOf(texts);
    }
}
