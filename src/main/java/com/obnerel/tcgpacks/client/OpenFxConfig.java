/*
 * Defines the client config for booster opening effects: three values in an "opening" section,
 * built once in the static block into SPEC. The package-private getters read those values but
 * return the defaults (full volume, effects on, suspense on) while SPEC isn't loaded, so callers
 * get a sensible answer at any time.
 */
package com.obnerel.tcgpacks.client;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Client settings for the booster opening sounds and screen effects. */
public final class OpenFxConfig {

    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.DoubleValue VOLUME;
    public static final ModConfigSpec.BooleanValue EFFECTS;
    public static final ModConfigSpec.BooleanValue SUSPENSE;

    public static final ModConfigSpec SPEC;

    static {
        BUILDER.push("opening");
        // Clamped to 0..1 by the spec; volume() hands it back as a float.
        VOLUME = BUILDER.comment(
                        "Volume of the booster opening sounds (tearing, flipping, hit chimes and fanfares). 0 = silent.")
                .translation("tcgpacks.configuration.opening.volume")
                .defineInRange("volume", 1.0, 0.0, 1.0);
        EFFECTS = BUILDER.comment(
                        "Screen effects when opening a booster: glowing frames, sparkles, light rays, flashes, shaking.")
                .translation("tcgpacks.configuration.opening.effects")
                .define("effects", true);
        SUSPENSE = BUILDER.comment(
                        "Big hits (Double Rare and up, or very valuable cards) wait a moment before they flip.")
                .translation("tcgpacks.configuration.opening.suspense")
                .define("suspense", true);
        // Popping before build closes the section, so all three keys sit under "opening".
        BUILDER.pop();
        SPEC = BUILDER.build();
    }

    private OpenFxConfig() {
    }

    /** Fall back to the defaults while the spec isn't loaded. */
    static float volume() {
        return SPEC.isLoaded() ? VOLUME.get().floatValue() : 1f;
    }

    static boolean effects() {
        return !SPEC.isLoaded() || EFFECTS.get();
    }

    static boolean suspense() {
        return !SPEC.isLoaded() || SUSPENSE.get();
    }
}
