// Stand-in for Minecraft's net.minecraft.locale.Language: the loaded translations.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Translations by key; the default one has none and answers keys unchanged. */
public abstract class Language {
    private static volatile Language instance = fromMap(Map.of());

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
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

            @Override
            public boolean isDefaultRightToLeft() {
                return false;
            }
        };
    }

    /** Reads a lang JSON file ({"key": "text", ...}) into the output. */
    public static void loadFromJson(InputStream stream, BiConsumer<String, String> output) {
        JsonObject json = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            output.accept(e.getKey(), e.getValue().getAsString());
        }
    }

    /** Host: a language from lang JSON streams, later ones overriding earlier ones. */
    public static Language fromJson(List<InputStream> streams) {
        Map<String, String> entries = new HashMap<>();
        for (InputStream s : streams) {
            loadFromJson(s, entries::put);
        }
        return fromMap(entries);
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public abstract String getOrDefault(String key, String defaultValue);

    public abstract boolean has(String key);

    public abstract boolean isDefaultRightToLeft();

    /** The text as a left-to-right sequence of styled code points. */
    public FormattedCharSequence getVisualOrder(FormattedText text) {
        List<FormattedCharSequence> parts = new ArrayList<>();
        text.visit((style, piece) -> {
            parts.add(FormattedCharSequence.forward(piece, style));
            return Optional.empty();
        }, Style.EMPTY);
        return FormattedCharSequence.composite(parts);
    }

    public List<FormattedCharSequence> getVisualOrder(List<FormattedText> texts) {
        return texts.stream().map(this::getVisualOrder).toList();
    }
}
