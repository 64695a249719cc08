// Stand-in for Minecraft's net.minecraft.core.HolderLookup: read access to registries (and their Provider).
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;
import java.util.Optional;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;

/** Lists and finds the entries of one registry. */
public interface HolderLookup<T> extends HolderGetter<T> {
    /** The lookup of one registry, knowing its key. */
    interface RegistryLookup<T> extends HolderLookup<T> {
    }

    /** Access to every registry (a level's registryAccess() is one). */
    interface Provider {
        <T> Optional<RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey);

        default <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registryKey) {
            return this.<T>lookup(registryKey).orElseThrow(() -> new IllegalStateException("Registry " + registryKey + " not found"));
        }

        /** Ops that also know these registries, for codecs of registry-backed values. */
        default <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) {
            return RegistryOps.create(ops, this);
        }
    }
}
