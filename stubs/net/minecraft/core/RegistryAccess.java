// Stand-in for Minecraft's net.minecraft.core.RegistryAccess: every registry a world knows, by registry key.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;

/** Registries by key: built-in ones plus (host) empty world registries made on first use. */
public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey) {
        return this.<T>registry(registryKey).map(Registry::asLookup);
    }

    /**
     * An access over the registries in the given registry of registries; registries it lacks (world data such as
     * structures and template pools) are made empty on first use and kept.
     */
    static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> root) {
        Map<ResourceKey<?>, Registry<?>> extra = new HashMap<>();
        return new Frozen() {
            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
                if (root != null) {
                    Object found = root.get((ResourceKey) key);
                    if (found != null) {
                        return Optional.of((Registry<E>) found);
                    }
                }
                synchronized (extra) {
                    Registry<?> made = extra.computeIfAbsent(key,
                            k -> new MappedRegistry<>((ResourceKey) k, (net.minecraft.resources.ResourceLocation) null));
                    return Optional.of((Registry<E>) made);
                }
            }
        };
    }

    /** A finished registry access. */
    interface Frozen extends RegistryAccess {
    }
}
