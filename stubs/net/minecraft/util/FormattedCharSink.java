// Stand-in for Minecraft's net.minecraft.util.FormattedCharSink: receives styled characters one by one.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Gets each code point of styled text; returns false to stop. */
@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int index, Style style, int codePoint);
}
