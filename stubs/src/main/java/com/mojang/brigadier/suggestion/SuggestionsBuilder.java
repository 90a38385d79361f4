// Stand-in for Brigadier's com.mojang.brigadier.suggestion.SuggestionsBuilder (only the members the mod calls).
package com.mojang.brigadier.suggestion;

import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    // No tab completion is rebuilt, so the texts are not kept.
    public SuggestionsBuilder suggest(String text) {
        return this;
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(new Suggestions());
    }
}
