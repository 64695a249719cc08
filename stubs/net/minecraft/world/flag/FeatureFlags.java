// Stand-in for Minecraft's net.minecraft.world.flag.FeatureFlags: the vanilla feature flag sets.
package net.minecraft.world.flag;

import java.util.Set;

/** Vanilla feature flag sets. */
public final class FeatureFlags {
    public static final FeatureFlagSet VANILLA_SET = new FeatureFlagSet(Set.of("vanilla"));
    public static final FeatureFlagSet DEFAULT_FLAGS = VANILLA_SET;

    private FeatureFlags() {
    }
}
