// Stand-in for Minecraft's net.minecraft.core.Holder: a reference to a (possibly registered) value.
package net.minecraft.core;

import java.util.Objects;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A value, either direct or a registry entry known by its key. */
public interface Holder<T> {
    T value();

    boolean isBound();

    Optional<ResourceKey<T>> unwrapKey();

    default boolean is(ResourceLocation id) {
        return unwrapKey().map(k -> k.location().equals(id)).orElse(false);
    }

    default boolean is(ResourceKey<T> key) {
        return unwrapKey().map(k -> k == key).orElse(false);
    }

    default boolean is(Holder<T> other) {
        return other == this || (isBound() && other.isBound() && Objects.equals(value(), other.value()));
    }

    /** NeoForge: the key of a registered holder, else null. */
    default ResourceKey<T> getKey() {
        return unwrapKey().orElse(null);
    }

    default Kind kind() {
        return unwrapKey().isPresent() ? Kind.REFERENCE : Kind.DIRECT;
    }

    /** Whether a holder is a registry entry or a plain value. */
    enum Kind {
        REFERENCE,
        DIRECT
    }

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    /** A holder of a plain value with no key. */
    record Direct<T>(T value) implements Holder<T> {
        @Override
        public boolean isBound() {
            return true;
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.empty();
        }
    }

    /** A holder for a registry entry: a key, and the value once bound. */
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public T value() {
            if (value == null) {
                throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry");
            }
            return value;
        }

        @Override
        public boolean isBound() {
            return value != null;
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
