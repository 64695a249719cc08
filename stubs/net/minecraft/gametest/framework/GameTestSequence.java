// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestSequence: timed steps of a game test.
package net.minecraft.gametest.framework;

/** Steps run one after the other, with idle ticks between. */
public class GameTestSequence {

    private final GameTestHelper helper;
    private long at;

    GameTestSequence(GameTestHelper helper) {
        this.helper = helper;
        this.at = 0;
    }

    /** Waits the ticks before the next step. */
    public GameTestSequence thenIdle(int ticks) {
        at += ticks;
        return this;
    }

    /** Runs the step. */
    public GameTestSequence thenExecute(Runnable step) {
        helper.runAfterDelay(at, step);
        return this;
    }

    /** Ends the test as passed after the steps. */
    public void thenSucceed() {
        helper.runAfterDelay(at, helper::succeed);
    }
}
