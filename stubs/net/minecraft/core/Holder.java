// Stand-in for Minecraft's net.minecraft.core.Holder: a reference to a (possibly registered) value.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

/** A value, either direct or a registry entry known by its key. */
public interface Holder<T> {
    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    /** A holder of a plain value with no key. */
    record Direct<T>(T value) implements Holder<T> {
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

        public T value() {
            if (value == null) {
                throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry");
            }
            return value;
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
