// Stand-in for Minecraft's net.minecraft.client.gui.Font: measures text at 6 px per character and wraps it.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.StringSplitter;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** Width of every character. */
    public static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;
    /**
     * Every character measures 6 px here, unlike Minecraft's Font, whose splitter takes each
     * glyph's own advance from its font set, so widths and wrap points differ.
     */
    private final StringSplitter splitter = new StringSplitter(CHAR_WIDTH);

    public Font() {
    }

    /** The plain text of a character sequence. */
    public static String plain(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }

    public int width(String text) {
        return (int) splitter.stringWidth(text);
    }

    public int width(FormattedText text) {
        return (int) splitter.stringWidth(text);
    }

    public int width(FormattedCharSequence text) {
        return width(plain(text));
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        return splitter.plainHeadByWidth(text, maxWidth, Style.EMPTY);
    }

    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        return splitter.headByWidth(text, maxWidth, Style.EMPTY);
    }

    /** Word-wraps the text to lines no wider than maxWidth. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (FormattedText line : splitter.splitLines(text, maxWidth, Style.EMPTY)) {
            out.add(Language.getInstance().getVisualOrder(line));
        }
        return out;
    }

    public StringSplitter getSplitter() {
        return splitter;
    }
}
