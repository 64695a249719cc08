// Stand-in for Brigadier's com.mojang.brigadier.Message: a text to show for a command error.
package com.mojang.brigadier;

/** Something that reads as a plain string. */
public interface Message {
    String getString();
}
