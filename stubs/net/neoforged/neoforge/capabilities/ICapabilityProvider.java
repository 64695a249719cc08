// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.ICapabilityProvider: gives an object's capability for a context.
package net.neoforged.neoforge.capabilities;

import javax.annotation.Nullable;

/** Gives the capability of an object (a block entity, ...) for a context (a side, ...), or null. */
@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
    @Nullable
    T getCapability(O object, C context);
}
