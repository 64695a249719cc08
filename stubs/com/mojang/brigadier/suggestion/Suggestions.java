// Stand-in for Brigadier's com.mojang.brigadier.suggestion.Suggestions: the completions offered for typed text.
package com.mojang.brigadier.suggestion;

import java.util.List;

/** A list of suggestions. */
public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(List.of());

    private final List<Suggestion> suggestions;

    public Suggestions(List<Suggestion> suggestions) {
        this.suggestions = List.copyOf(suggestions);
    }
}
