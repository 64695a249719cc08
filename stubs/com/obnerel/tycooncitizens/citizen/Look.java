// Stand-in for the maker's citizens mod's citizen look (com.obnerel.tycooncitizens.citizen): layered clothing parts.
package com.obnerel.tycooncitizens.citizen;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** What a citizen wears: one part per slot ("torso", "legs", ...). */
public record Look(List<Layer> layers) {

    /** The look without any part. */
    public static final Look PLAIN = new Look(List.of());

    /** One part in one slot. */
    public record Layer(String slot, ResourceLocation part) {
    }
}
