package com.obnerel.tcgpacks.client;

import com.obnerel.money.api.MoneyAPI;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Helpers that fit text and money amounts into fixed widths. */
public final class GuiText {

    /**
     * The ellipsis is a single character, so cutting reserves the width of one glyph.
     */
    public static final String ELLIPSIS = "…";

    private GuiText() {
    }

    public static FormattedCharSequence fit(Font font, Component text, int width) {
        if (font.width(text) <= width) {
            return text.getVisualOrderText();
        }
        // styles survive the cut
        FormattedText cut = FormattedText.composite(
                font.substrByWidth(text, Math.max(0, width - font.width(ELLIPSIS))),
                FormattedText.of(ELLIPSIS));
        return Language.getInstance().getVisualOrder(cut);
    }

    public static String fit(Font font, String text, int width) {
        if (font.width(text) <= width) {
            return text;
        }
        // The room left is floored at 0. A width narrower than the ellipsis returns the ellipsis
        // alone, which can still overrun the width.
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width(ELLIPSIS))) + ELLIPSIS;
    }

    /**
     * True exactly when fit would shorten the text.
     */
    public static boolean cut(Font font, Component text, int width) {
        return font.width(text) > width;
    }

    /** Shortens amounts of $1000 and up with a K/M/B/T suffix; smaller ones use {@link MoneyAPI#format}. */
    public static String compactMoney(long cents) {
        long magnitude = Math.abs(cents);
        String sign = cents < 0 ? "-" : "";
        double dollars = magnitude / 100.0;
        // Amounts under $1000 in magnitude, negatives included, keep the full MoneyAPI format.
        if (dollars < 1000) {
            return MoneyAPI.format(cents);
        }
        String[] suffix = { "K", "M", "B", "T" };
        double value = dollars;
        int tier = -1;
        // Values from 999.5 up move up a tier, so rounding never prints "1000K". $999,600 becomes
        // 1.00M. The loop runs at least once here, and anything past trillions stays in T.
        while (value >= 999.5 && tier < suffix.length - 1) {
            value /= 1000;
            tier++;
        }
        // about three significant digits
        String digits = value >= 100 ? String.format(Locale.ROOT, "%.0f", value)
                : value >= 10 ? String.format(Locale.ROOT, "%.1f", value)
                : String.format(Locale.ROOT, "%.2f", value);
        return sign + "$" + digits + suffix[tier];
    }

    /** The full amount, or the compact form when it doesn't fit the width. */
    public static String money(Font font, long cents, int width) {
        String full = MoneyAPI.format(cents);
        return font.width(full) <= width ? full : compactMoney(cents);
    }

    public static Component moneyLine(Font font, String key, long cents, int width) {
        Component full = Component.translatable(key, MoneyAPI.format(cents));
        if (font.width(full) <= width) {
            return full;
        }
        // The compact form is returned even if it still doesn't fit.
        return Component.translatable(key, compactMoney(cents));
    }

    /** Word-wraps text to at most maxLines lines and returns how many were drawn. */
    public static int wrap(GuiGraphics g, Font font, Component text, int x, int y, int width, int maxLines,
            int colour) {
        List<FormattedText> lines = font.getSplitter().splitLines(text, width, Style.EMPTY);
        int shown = Math.min(maxLines, lines.size());
        for (int i = 0; i < shown; i++) {
            FormattedText line = lines.get(i);
            // the line that runs out still says the text goes on
            if (i == shown - 1 && lines.size() > shown) {
                line = FormattedText.composite(
                        font.substrByWidth(line, width - font.width(ELLIPSIS)),
                        FormattedText.of(ELLIPSIS));
            }
            g.drawString(font, Language.getInstance().getVisualOrder(line),
                    x, y + i * 9, colour, false);
        }
        return shown;
    }

    /** A label on the left and a right-aligned value; the label is cut to make room for the value. */
    public static void row(GuiGraphics g, Font font, Component label, String value, int x, int y, int width,
            int labelColour, int valueColour) {
        // The value is always drawn in full. The label gets what is left, minus a 6 px gap.
        int vw = font.width(value);
        g.drawString(font, value, x + width - vw, y, valueColour, false);
        g.drawString(font, fit(font, label, Math.max(0, width - vw - 6)), x, y, labelColour, false);
    }
}
