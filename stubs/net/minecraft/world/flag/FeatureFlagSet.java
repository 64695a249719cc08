// Stand-in for Minecraft's net.minecraft.world.flag.FeatureFlagSet: a set of enabled feature flags.
package net.minecraft.world.flag;

import java.util.Set;

/** A set of feature flag names. */
public final class FeatureFlagSet {
    private final Set<String> flags;

    FeatureFlagSet(Set<String> flags) {
        this.flags = Set.copyOf(flags);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FeatureFlagSet other && flags.equals(other.flags);
    }

    @Override
    public int hashCode() {
        return flags.hashCode();
    }
}
