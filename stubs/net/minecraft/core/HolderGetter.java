// Stand-in for Minecraft's net.minecraft.core.HolderGetter: looks registry entries up by key.
package net.minecraft.core;

/** Finds the holder of a key. */
public interface HolderGetter<T> {
}
