// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestAssertException: a failed game test check.
package net.minecraft.gametest.framework;

/** Thrown when a game test check fails. */
public class GameTestAssertException extends RuntimeException {

    /** A failure with its message. */
    public GameTestAssertException(String message) {
        super(message);
    }
}
