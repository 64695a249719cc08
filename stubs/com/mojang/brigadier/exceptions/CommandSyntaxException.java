// Stand-in for Brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException: a command that could not be parsed or run.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.Message;

/** A command error with its message and, when known, where in the input it happened. */
public class CommandSyntaxException extends Exception {
    private static final int CONTEXT_AMOUNT = 10;
    private static final SimpleCommandExceptionType GENERIC = new SimpleCommandExceptionType(new LiteralMessage("Syntax error"));

    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** Host-internal: an error of plain text at a place in the input (input may be null). */
    public static CommandSyntaxException of(String text, String input, int cursor) {
        return new CommandSyntaxException(GENERIC, new LiteralMessage(text), input, cursor);
    }

    @Override
    public String getMessage() {
        String text = message.getString();
        String context = getContext();
        return context == null ? text : text + " at position " + cursor + ": " + context;
    }

    /** Up to ten characters of input before the error, marked where it happened. */
    public String getContext() {
        if (input == null || cursor < 0) {
            return null;
        }
        int at = Math.min(input.length(), cursor);
        StringBuilder builder = new StringBuilder();
        if (at > CONTEXT_AMOUNT) {
            builder.append("...");
        }
        builder.append(input, Math.max(0, at - CONTEXT_AMOUNT), at);
        builder.append("<--[HERE]");
        return builder.toString();
    }

    public int getCursor() {
        return cursor;
    }
}
