// Stand-in for FML's net.neoforged.fml.common.EventBusSubscriber: a class whose static listeners the loader registers.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

/** A class whose static {@code @SubscribeEvent} methods the loader registers on the right bus. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    /** The sides on which to register. */
    Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};

    /** The mod whose subscriber this is. */
    String modid() default "";
}
