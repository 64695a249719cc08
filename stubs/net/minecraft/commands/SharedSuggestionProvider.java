// Stand-in for Minecraft's net.minecraft.commands.SharedSuggestionProvider: helpers that offer completions for command arguments.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/** Suggests the candidates that match what has been typed. */
public interface SharedSuggestionProvider {

    static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        for (String candidate : candidates) {
            if (matchesSubStr(typed, candidate.toLowerCase(Locale.ROOT))) {
                builder.suggest(candidate);
            }
        }
        return builder.buildFuture();
    }

    /** Whether {@code input} starts the text, or a part of it after a '_'. */
    static boolean matchesSubStr(String input, String text) {
        int at = 0;
        while (!text.startsWith(input, at)) {
            int underscore = text.indexOf('_', at);
            if (underscore < 0) {
                return false;
            }
            at = underscore + 1;
        }
        return true;
    }
}
