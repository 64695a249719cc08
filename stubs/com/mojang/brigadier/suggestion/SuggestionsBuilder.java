// Stand-in for Brigadier's com.mojang.brigadier.suggestion.SuggestionsBuilder: collects completions for the text typed so far.
package com.mojang.brigadier.suggestion;

import java.util.concurrent.CompletableFuture;

/** The calls the mod makes; the stand-in never asks for suggestions, so nothing here runs them. */
public class SuggestionsBuilder {
    public String getRemainingLowerCase() {
        throw new UnsupportedOperationException();
    }

    public SuggestionsBuilder suggest(String text) {
        throw new UnsupportedOperationException();
    }

    public CompletableFuture<Suggestions> buildFuture() {
        throw new UnsupportedOperationException();
    }
}
