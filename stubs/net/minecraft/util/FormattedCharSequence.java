// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence: styled text ready for drawing, as a stream of code points.
package net.minecraft.util;

import java.util.List;
import net.minecraft.network.chat.Style;

/** Styled text that feeds its code points to a sink. */
@FunctionalInterface
public interface FormattedCharSequence {
    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            int index = 0;
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (!sink.accept(index++, style, cp)) {
                    return false;
                }
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        return sink -> {
            for (FormattedCharSequence p : parts) {
                if (!p.accept(sink)) {
                    return false;
                }
            }
            return true;
        };
    }
}
