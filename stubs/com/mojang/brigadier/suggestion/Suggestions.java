// Stand-in for Brigadier's com.mojang.brigadier.suggestion.Suggestions: the completions offered for typed text.
package com.mojang.brigadier.suggestion;

/** A list of suggestions. */
public class Suggestions {
}
