// Stand-in for Minecraft's net.minecraft.core.Registry (with NeoForge's registry extensions): id <-> value maps.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A registry: values by id and key, ids by value, numeric ids, aliases, iteration in registration order. */
public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    T get(ResourceLocation id);

    T get(ResourceKey<T> key);

    ResourceLocation getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    int getId(T value);

    T byId(int id);

    boolean containsKey(ResourceLocation id);

    Set<ResourceLocation> keySet();

    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);

    /** NeoForge: makes the old id resolve to the new one. */
    void addAlias(ResourceLocation from, ResourceLocation to);

    /** The lookup view of this registry. */
    HolderLookup.RegistryLookup<T> asLookup();

    default Optional<T> getOptional(ResourceLocation id) {
        return Optional.ofNullable(get(id));
    }

    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }

    /** Writes values by their id. */
    default Codec<T> byNameCodec() {
        // Results here carry no lifecycle, while Minecraft's codec tags each value with the
        // lifecycle of its registry entry.
        return ResourceLocation.CODEC.flatXmap(
                id -> getOptional(id).map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Unknown registry key in " + key() + ": " + id)),
                value -> {
                    ResourceLocation id = getKey(value);
                    return id != null ? DataResult.success(id)
                            : DataResult.error(() -> "Unknown registry element in " + key() + ": " + value);
                });
    }

    static <T> T register(Registry<? super T> registry, String id, T value) {
        return register(registry, ResourceLocation.parse(id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        ((WritableRegistry<V>) registry).register(key, value, RegistrationInfo.BUILT_IN);
        return value;
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        return ((WritableRegistry<T>) registry).register(ResourceKey.create(registry.key(), id), value, RegistrationInfo.BUILT_IN);
    }
}
