// Stand-in for Minecraft's net.minecraft.network.chat.Style: colour and formatting of a text component.
package net.minecraft.network.chat;

import java.util.Objects;
import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;

/** Immutable text style; null fields mean "inherit". */
public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null);

    /**
     * This stub holds only the colour, the five flags and the insertion, while Minecraft's Style
     * also holds click and hover events and a font.
     */
    @Nullable
    private final TextColor color;
    @Nullable
    private final Boolean bold;
    @Nullable
    private final Boolean italic;
    @Nullable
    private final Boolean underlined;
    @Nullable
    private final Boolean strikethrough;
    @Nullable
    private final Boolean obfuscated;
    @Nullable
    private final String insertion;

    private Style(@Nullable TextColor color, @Nullable Boolean bold, @Nullable Boolean italic, @Nullable Boolean underlined,
            @Nullable Boolean strikethrough, @Nullable Boolean obfuscated, @Nullable String insertion) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.insertion = insertion;
    }

    /** Host: a style from all its fields (used by the component codec). */
    public static Style create(@Nullable TextColor color, @Nullable Boolean bold, @Nullable Boolean italic,
            @Nullable Boolean underlined, @Nullable Boolean strikethrough, @Nullable Boolean obfuscated, @Nullable String insertion) {
        Style s = new Style(color, bold, italic, underlined, strikethrough, obfuscated, insertion);
        return s.equals(EMPTY) ? EMPTY : s;
    }

    @Nullable
    public TextColor getColor() {
        return color;
    }

    @Nullable
    public String getInsertion() {
        return insertion;
    }

    /** Host: the raw bold/italic/underlined/strikethrough/obfuscated flags (null = inherit), for the codec. */
    @Nullable
    public Boolean rawFlag(int index) {
        return switch (index) {
            case 0 -> bold;
            case 1 -> italic;
            case 2 -> underlined;
            case 3 -> strikethrough;
            default -> obfuscated;
        };
    }

    public boolean isEmpty() {
        return this == EMPTY || equals(EMPTY);
    }

    public Style withColor(@Nullable TextColor color) {
        return create(color, bold, italic, underlined, strikethrough, obfuscated, insertion);
    }

    public Style withColor(@Nullable ChatFormatting formatting) {
        return withColor(formatting == null ? null : TextColor.fromLegacyFormat(formatting));
    }

    public Style withBold(@Nullable Boolean value) {
        return create(color, value, italic, underlined, strikethrough, obfuscated, insertion);
    }

    public Style withItalic(@Nullable Boolean value) {
        return create(color, bold, value, underlined, strikethrough, obfuscated, insertion);
    }

    public Style withUnderlined(@Nullable Boolean value) {
        return create(color, bold, italic, value, strikethrough, obfuscated, insertion);
    }

    public Style withStrikethrough(@Nullable Boolean value) {
        return create(color, bold, italic, underlined, value, obfuscated, insertion);
    }

    public Style withObfuscated(@Nullable Boolean value) {
        return create(color, bold, italic, underlined, strikethrough, value, insertion);
    }

    /** This style with the formatting applied: a colour replaces the colour, a format sets its flag, reset clears. */
    public Style applyFormat(ChatFormatting formatting) {
        return switch (formatting) {
            case OBFUSCATED -> withObfuscated(true);
            case BOLD -> withBold(true);
            case STRIKETHROUGH -> withStrikethrough(true);
            case UNDERLINE -> withUnderlined(true);
            case ITALIC -> withItalic(true);
            case RESET -> EMPTY;
            default -> withColor(formatting);
        };
    }

    /** This style over the parent: this style's set fields win, the rest come from the parent. */
    public Style applyTo(Style parent) {
        if (isEmpty()) {
            return parent;
        }
        if (parent.isEmpty()) {
            return this;
        }
        return create(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough, obfuscated != null ? obfuscated : parent.obfuscated,
                insertion != null ? insertion : parent.insertion);
    }

    @Override
    public boolean equals(Object o) {
        return o == this || (o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold)
                && Objects.equals(italic, s.italic) && Objects.equals(underlined, s.underlined)
                && Objects.equals(strikethrough, s.strikethrough) && Objects.equals(obfuscated, s.obfuscated)
                && Objects.equals(insertion, s.insertion));
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, insertion);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined
                + ", strikethrough=" + strikethrough + ", obfuscated=" + obfuscated + ", insertion=" + insertion + "}";
    }
}
