// Stand-in for Minecraft's net.minecraft.core.WritableRegistry: a registry entries can be added to.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

/** A registry that accepts new entries. */
public interface WritableRegistry<T> extends Registry<T> {
    Holder.Reference<T> register(ResourceKey<T> key, T value, RegistrationInfo info);
}
