// Stand-in for Minecraft's net.minecraft.network.chat.contents.TranslatableContents: a translation key with its arguments.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/**
 * Renders the language's text for the key (else the fallback) with %s / %1$s filled from the arguments.
 * With neither, it renders the key followed by the arguments in brackets.
 */
public class TranslatableContents implements ComponentContents {
    public static final Object[] NO_ARGS = new Object[0];

    private final String key;
    @Nullable
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, @Nullable String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    @Nullable
    public String getFallback() {
        return fallback;
    }

    public Object[] getArgs() {
        return args;
    }

    /** The argument as text (components as they are, other values as literal text). */
    public FormattedText getArgument(int index) {
        if (index < 0 || index >= args.length) {
            throw new IllegalArgumentException("Invalid index " + index + " for " + this);
        }
        Object arg = args[index];
        return arg instanceof Component c ? c : FormattedText.of(String.valueOf(arg));
    }

    /** The pieces this renders to with the current language. */
    private List<FormattedText> decompose() {
        Language language = Language.getInstance();
        String format;
        if (language.has(key)) {
            format = language.getOrDefault(key);
        } else if (fallback != null) {
            format = fallback;
        } else {
            // Minecraft instead uses the key itself as the format text, so it shows only the key,
            // without the bracketed arguments.
            return keyWithArgs();
        }
        try {
            return parse(format);
        } catch (IllegalArgumentException e) {
            return List.of(FormattedText.of(format));
        }
    }

    private List<FormattedText> keyWithArgs() {
        List<FormattedText> out = new ArrayList<>();
        out.add(FormattedText.of(key));
        if (args.length > 0) {
            out.add(FormattedText.of("["));
            for (int i = 0; i < args.length; i++) {
                if (i > 0) {
                    out.add(FormattedText.of(", "));
                }
                out.add(getArgument(i));
            }
            out.add(FormattedText.of("]"));
        }
        return out;
    }

    private List<FormattedText> parse(String format) {
        List<FormattedText> out = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        int next = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c != '%') {
                text.append(c);
                continue;
            }
            if (i + 1 >= format.length()) {
                throw new IllegalArgumentException("Dangling % in " + format);
            }
            char n = format.charAt(i + 1);
            if (n == '%') {
                text.append('%');
                i++;
                continue;
            }
            int end = i + 1;
            while (end < format.length() && Character.isDigit(format.charAt(end))) {
                end++;
            }
            int index;
            if (end > i + 1 && end + 1 < format.length() && format.charAt(end) == '$' && format.charAt(end + 1) == 's') {
                index = Integer.parseInt(format.substring(i + 1, end)) - 1;
                i = end + 1;
            } else if (n == 's') {
                index = next++;
                i++;
            } else {
                // A % followed by anything other than s, % or an index ending in $s throws here,
                // so the whole format shows as literal text. Minecraft leaves such a % as plain
                // text and still fills in the other placeholders, though it also rejects letters
                // other than s.
                throw new IllegalArgumentException("Unsupported format in " + format);
            }
            if (!text.isEmpty()) {
                out.add(FormattedText.of(text.toString()));
                text.setLength(0);
            }
            if (index < 0 || index >= args.length) {
                throw new IllegalArgumentException("No argument " + (index + 1) + " for " + format);
            }
            out.add(getArgument(index));
        }
        if (!text.isEmpty()) {
            out.add(FormattedText.of(text.toString()));
        }
        return out;
    }

    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        for (FormattedText part : decompose()) {
            Optional<T> r = part.visit(consumer);
            if (r.isPresent()) {
                return r;
            }
        }
        return Optional.empty();
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        for (FormattedText part : decompose()) {
            Optional<T> r = part.visit(consumer, style);
            if (r.isPresent()) {
                return r;
            }
        }
        return Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        return o == this || (o instanceof TranslatableContents t && key.equals(t.key)
                && Objects.equals(fallback, t.fallback) && Arrays.equals(args, t.args));
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, fallback) * 31 + Arrays.hashCode(args);
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "'" + (fallback != null ? ", fallback='" + fallback + "'" : "")
                + ", args=" + Arrays.toString(args) + "}";
    }
}
