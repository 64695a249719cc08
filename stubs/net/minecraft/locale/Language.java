// Stand-in for Minecraft's net.minecraft.locale.Language: the loaded translations.
package net.minecraft.locale;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Translations by key; the default one has none and answers keys unchanged. */
public abstract class Language {
    private static volatile Language instance = fromMap(Map.of());

    public static Language getInstance() {
        return instance;
    }

    /** Host: a language answering from the map. */
    public static Language fromMap(Map<String, String> entries) {
        Map<String, String> copy = Map.copyOf(entries);
        return new Language() {
            @Override
            public String getOrDefault(String key, String defaultValue) {
                return copy.getOrDefault(key, defaultValue);
            }

            @Override
            public boolean has(String key) {
                return copy.containsKey(key);
            }
        };
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public abstract String getOrDefault(String key, String defaultValue);

    public abstract boolean has(String key);

    /** The text as a left-to-right sequence of styled code points. */
    public FormattedCharSequence getVisualOrder(FormattedText text) {
        List<FormattedCharSequence> parts = new ArrayList<>();
        text.visit((style, piece) -> {
            parts.add(FormattedCharSequence.forward(piece, style));
            return Optional.empty();
        }, Style.EMPTY);
        return FormattedCharSequence.composite(parts);
    }
}
