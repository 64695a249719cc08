// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTest: marks an in-game test method.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a static method taking a {@link GameTestHelper} as a game test. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {

    /** The structure template the test runs in. */
    String template() default "";

    /** Ticks before the test fails. */
    int timeoutTicks() default 100;

    /** The batch the test runs in. */
    String batch() default "defaultBatch";
}
