// Stand-in for NeoForge's net.neoforged.neoforge.gametest.GameTestHolder: marks a class holding GameTests.
package net.neoforged.neoforge.gametest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A class whose GameTests belong to a namespace. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GameTestHolder {
    /** The namespace of the tests' templates. */
    String value() default "minecraft";
}
