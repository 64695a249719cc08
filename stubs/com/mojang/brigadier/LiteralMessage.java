// Stand-in for Brigadier's com.mojang.brigadier.LiteralMessage: a message of fixed text.
package com.mojang.brigadier;

/** A message that is just its text. */
public class LiteralMessage implements Message {
    private final String text;

    public LiteralMessage(String text) {
        this.text = text;
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
