// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredHolder: a registry entry known by id before it exists.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** An entry of a registry by key; its value is there once the registry was filled. */
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey,
            ResourceLocation valueName) {
        return create(ResourceKey.create(registryKey, valueName));
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) {
        return new DeferredHolder<>(key);
    }

    /** The registered value; throws when the registry has no such entry yet. */
    @Override
    public T get() {
        T found = lookup();
        if (found == null) {
            throw new NullPointerException("Trying to access unbound value: " + key);
        }
        return found;
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    public ResourceLocation getId() {
        return key.location();
    }

    /** Host side (DeferredRegister): the value just registered. */
    @SuppressWarnings("unchecked")
    void bind(R registered) {
        this.value = (T) registered;
    }

    @SuppressWarnings("unchecked")
    private T lookup() {
        if (value != null) {
            return value;
        }
        Registry<?> registry = BuiltInRegistries.REGISTRY.get(key.registry());
        if (registry == null || !registry.containsKey(key.location())) {
            return null;
        }
        value = (T) registry.get(key.location());
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeferredHolder<?, ?> other && other.key == key;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
