// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestSequence: timed steps of a game test.
package net.minecraft.gametest.framework;

/** The calls the mod's GameTests make; they run only on the game's test server, so nothing here runs them. */
public class GameTestSequence {

    /** Waits the ticks before the next step. */
    public GameTestSequence thenIdle(int ticks) {
        throw new UnsupportedOperationException();
    }

    /** Runs the step. */
    public GameTestSequence thenExecute(Runnable step) {
        throw new UnsupportedOperationException();
    }

    /** Ends the test as passed after the steps. */
    public void thenSucceed() {
        throw new UnsupportedOperationException();
    }
}
