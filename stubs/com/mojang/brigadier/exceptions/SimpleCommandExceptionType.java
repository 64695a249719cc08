// Stand-in for Brigadier's com.mojang.brigadier.exceptions.SimpleCommandExceptionType: an error with a fixed message.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/** Makes errors that always say the same message. */
public class SimpleCommandExceptionType implements CommandExceptionType {
    private final Message message;

    public SimpleCommandExceptionType(Message message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message.getString();
    }
}
