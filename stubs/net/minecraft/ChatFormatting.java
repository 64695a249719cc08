// Stand-in for Minecraft's net.minecraft.ChatFormatting: the legacy text colours and formats.
package net.minecraft;

import java.util.Locale;
import javax.annotation.Nullable;

/** The sixteen colours (with RGB values), the five formats and reset. */
public enum ChatFormatting {
    BLACK("BLACK", '0', 0x000000),
    DARK_BLUE("DARK_BLUE", '1', 0x0000AA),
    DARK_GREEN("DARK_GREEN", '2', 0x00AA00),
    DARK_AQUA("DARK_AQUA", '3', 0x00AAAA),
    DARK_RED("DARK_RED", '4', 0xAA0000),
    DARK_PURPLE("DARK_PURPLE", '5', 0xAA00AA),
    GOLD("GOLD", '6', 0xFFAA00),
    GRAY("GRAY", '7', 0xAAAAAA),
    DARK_GRAY("DARK_GRAY", '8', 0x555555),
    BLUE("BLUE", '9', 0x5555FF),
    GREEN("GREEN", 'a', 0x55FF55),
    AQUA("AQUA", 'b', 0x55FFFF),
    RED("RED", 'c', 0xFF5555),
    LIGHT_PURPLE("LIGHT_PURPLE", 'd', 0xFF55FF),
    YELLOW("YELLOW", 'e', 0xFFFF55),
    WHITE("WHITE", 'f', 0xFFFFFF),
    OBFUSCATED("OBFUSCATED", 'k', true),
    BOLD("BOLD", 'l', true),
    STRIKETHROUGH("STRIKETHROUGH", 'm', true),
    UNDERLINE("UNDERLINE", 'n', true),
    ITALIC("ITALIC", 'o', true),
    RESET("RESET", 'r', null);

    public static final char PREFIX_CODE = '\u00a7';

    private final String name;
    private final char code;
    private final boolean isFormat;
    @Nullable
    private final Integer color;

    ChatFormatting(String name, char code, @Nullable Integer color) {
        this(name, code, false, color);
    }

    ChatFormatting(String name, char code, boolean isFormat) {
        this(name, code, isFormat, null);
    }

    ChatFormatting(String name, char code, boolean isFormat, @Nullable Integer color) {
        this.name = name;
        this.code = code;
        this.isFormat = isFormat;
        this.color = color;
    }

    public boolean isColor() {
        return !isFormat && this != RESET;
    }

    /** The RGB colour, or null for formats and reset. */
    @Nullable
    public Integer getColor() {
        return color;
    }

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return "" + PREFIX_CODE + code;
    }

    @Nullable
    public static ChatFormatting getByName(@Nullable String name) {
        if (name == null) {
            return null;
        }
        String key = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "");
        for (ChatFormatting f : values()) {
            if (f.name.toLowerCase(Locale.ROOT).replace("_", "").equals(key)) {
                return f;
            }
        }
        return null;
    }
}
