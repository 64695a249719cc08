// Stand-in for Minecraft's net.minecraft.util.Unit: the single value of marker data components.
package net.minecraft.util;

import com.mojang.serialization.Codec;

/** The one value of a flag-like component (e.g. fire resistant). */
public enum Unit {
    INSTANCE;

    public static final Codec<Unit> CODEC = Codec.unit(INSTANCE);
}
