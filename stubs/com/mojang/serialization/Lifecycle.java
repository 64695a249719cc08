// Stand-in for DataFixerUpper's com.mojang.serialization.Lifecycle: how stable a registry entry is.
package com.mojang.serialization;

/** Stability marker of registered values; only carried along. */
public final class Lifecycle {
    private static final Lifecycle STABLE = new Lifecycle("stable");
    private final String name;

    private Lifecycle(String name) {
        this.name = name;
    }

    public static Lifecycle stable() {
        return STABLE;
    }

    @Override
    public String toString() {
        return name;
    }
}
