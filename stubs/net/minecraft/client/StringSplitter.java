// Stand-in for Minecraft's net.minecraft.client.StringSplitter: measures and word-wraps styled text.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    /** Width of one character in pixels. */
    private final int charWidth;

    /**
     * Takes one fixed width for every character, whereas Minecraft's StringSplitter is built on a
     * per-character width provider.
     */
    public StringSplitter(int charWidth) {
        this.charWidth = charWidth;
    }

    /** A run of text in one style. */
    private record Piece(String text, Style style) {
    }

    private static List<Piece> pieces(FormattedText text, Style base) {
        List<Piece> out = new ArrayList<>();
        text.visit((style, content) -> {
            if (!content.isEmpty()) {
                out.add(new Piece(content, style));
            }
            return Optional.empty();
        }, base);
        return out;
    }

    private static FormattedText join(List<Piece> pieces) {
        List<FormattedText> parts = new ArrayList<>();
        for (Piece piece : pieces) {
            parts.add(FormattedText.of(piece.text(), piece.style()));
        }
        return FormattedText.composite(parts);
    }

    public float stringWidth(String text) {
        // Every code point counts as charWidth pixels here, including formatting codes, while
        // Minecraft measures each character through its width provider and gives formatting codes
        // no width.
        return text == null ? 0 : text.codePointCount(0, text.length()) * charWidth;
    }

    public float stringWidth(FormattedText text) {
        return stringWidth(text.getString());
    }

    /** The longest head of the text no wider than maxWidth. */
    public String plainHeadByWidth(String text, int maxWidth, Style style) {
        int chars = Math.max(0, maxWidth / charWidth);
        int count = text.codePointCount(0, text.length());
        if (chars >= count) {
            return text;
        }
        return text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** The longest head of the styled text no wider than maxWidth, styles kept. */
    public FormattedText headByWidth(FormattedText text, int maxWidth, Style style) {
        int left = Math.max(0, maxWidth / charWidth);
        List<Piece> out = new ArrayList<>();
        for (Piece piece : pieces(text, style)) {
            if (left <= 0) {
                break;
            }
            int count = piece.text().codePointCount(0, piece.text().length());
            if (count <= left) {
                out.add(piece);
                left -= count;
            } else {
                out.add(new Piece(piece.text().substring(0, piece.text().offsetByCodePoints(0, left)), piece.style()));
                left = 0;
            }
        }
        return join(out);
    }

    /** Word-wraps the text into lines no wider than maxWidth (breaking long words), styles kept. */
    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        int perLine = Math.max(1, maxWidth / charWidth);
        // Flatten into code points with their styles.
        List<int[]> chars = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        for (Piece piece : pieces(text, style)) {
            piece.text().codePoints().forEach(cp -> {
                chars.add(new int[] {cp});
                styles.add(piece.style());
            });
        }
        List<FormattedText> lines = new ArrayList<>();
        int start = 0;
        int n = chars.size();
        while (start < n) {
            int end = start;
            int lastSpace = -1;
            boolean newline = false;
            while (end < n && end - start < perLine) {
                int cp = chars.get(end)[0];
                if (cp == '\n') {
                    newline = true;
                    break;
                }
                if (cp == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            int next;
            if (newline) {
                next = end + 1;
            } else if (end >= n) {
                next = end;
            } else if (chars.get(end)[0] == ' ' || chars.get(end)[0] == '\n') {
                next = end + 1;
            } else if (lastSpace > start) {
                end = lastSpace;
                next = lastSpace + 1;
            } else {
                next = end;
            }
            lines.add(slice(chars, styles, start, end));
            start = next;
        }
        if (lines.isEmpty()) {
            lines.add(FormattedText.EMPTY);
        }
        return lines;
    }

    private static FormattedText slice(List<int[]> chars, List<Style> styles, int from, int to) {
        List<Piece> out = new ArrayList<>();
        StringBuilder run = new StringBuilder();
        Style current = null;
        for (int i = from; i < to; i++) {
            Style s = styles.get(i);
            if (current != null && !s.equals(current)) {
                out.add(new Piece(run.toString(), current));
                run.setLength(0);
            }
            current = s;
            run.appendCodePoint(chars.get(i)[0]);
        }
        if (current != null) {
            out.add(new Piece(run.toString(), current));
        }
        return join(out);
    }
}
