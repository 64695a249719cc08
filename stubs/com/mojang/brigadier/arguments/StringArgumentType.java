// Stand-in for Brigadier's com.mojang.brigadier.arguments.StringArgumentType: a word, a quotable phrase or the rest of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Reads a string argument of one of three kinds. */
public class StringArgumentType implements ArgumentType<String> {
    private final StringType type;

    private StringArgumentType(StringType type) {
        this.type = type;
    }

    /** A single unquoted word. */
    public static StringArgumentType word() {
        return new StringArgumentType(StringType.SINGLE_WORD);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        switch (type) {
            case GREEDY_PHRASE -> {
                String text = reader.getRemaining();
                reader.setCursor(reader.getTotalLength());
                return text;
            }
            case SINGLE_WORD -> {
                return reader.readUnquotedString();
            }
            default -> {
                return reader.readString();
            }
        }
    }

    /** The three kinds of string argument. */
    public enum StringType {
        SINGLE_WORD,
        QUOTABLE_PHRASE,
        GREEDY_PHRASE
    }
}
