// Stand-in for Minecraft's net.minecraft.network.chat.TextColor: an RGB text colour, maybe named after a ChatFormatting.
package net.minecraft.network.chat;

import com.mojang.serialization.DataResult;
import java.util.Locale;
import java.util.Objects;
import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;

/** An RGB colour; named colours write their name, others "#RRGGBB". */
public final class TextColor {
    private final int value;
    @Nullable
    private final String name;

    private TextColor(int value, @Nullable String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    /**
     * Here an RGB equal to a formatting colour takes that colour's name and serializes as the
     * name. Minecraft's fromRgb never sets a name.
     */
    public static TextColor fromRgb(int rgb) {
        for (ChatFormatting f : ChatFormatting.values()) {
            if (f.isColor() && f.getColor() == (rgb & 0xFFFFFF)) {
                return new TextColor(rgb, f.getName());
            }
        }
        return new TextColor(rgb, null);
    }

    @Nullable
    public static TextColor fromLegacyFormat(ChatFormatting formatting) {
        return formatting.isColor() ? new TextColor(formatting.getColor(), formatting.getName()) : null;
    }

    public static DataResult<TextColor> parseColor(String text) {
        if (text.startsWith("#")) {
            try {
                // Values over six hex digits are masked to 24 bits here, where Minecraft returns
                // an out-of-range error.
                return DataResult.success(fromRgb(Integer.parseInt(text.substring(1), 16)));
            } catch (NumberFormatException e) {
                return DataResult.error(() -> "Invalid color value: " + text);
            }
        }
        ChatFormatting f = ChatFormatting.getByName(text);
        return f != null && f.isColor() ? DataResult.success(fromLegacyFormat(f))
                : DataResult.error(() -> "Invalid color name: " + text);
    }

    public String formatValue() {
        return String.format(Locale.ROOT, "#%06X", value);
    }

    public String serialize() {
        return name != null ? name : formatValue();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextColor c && c.value == value && Objects.equals(c.name, name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, name);
    }

    @Override
    public String toString() {
        return serialize();
    }
}
