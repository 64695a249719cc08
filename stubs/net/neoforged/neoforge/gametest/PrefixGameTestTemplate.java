// Stand-in for NeoForge's net.neoforged.neoforge.gametest.PrefixGameTestTemplate: whether template names get the class prefix.
package net.neoforged.neoforge.gametest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Whether the class name prefixes the tests' template names. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface PrefixGameTestTemplate {
    /** True to prefix. */
    boolean value() default true;
}
