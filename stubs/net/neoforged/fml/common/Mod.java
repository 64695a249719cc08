// Stand-in for FML's net.neoforged.fml.common.Mod: marks a mod's entry class.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

/** The entry class of a mod, constructed by the loader on the sides it names. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    /** The mod id. */
    String value();

    /** The sides on which the class is constructed. */
    Dist[] dist() default {Dist.CLIENT, Dist.DEDICATED_SERVER};
}
