// Stand-in for Brigadier's com.mojang.brigadier.suggestion.Suggestion: one completion offered for typed text.
package com.mojang.brigadier.suggestion;

/** A text that may replace the input from {@code start} on. */
public class Suggestion {
    private final int start;
    private final String text;

    public Suggestion(int start, String text) {
        this.start = start;
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
