// Stand-in for the maker's citizens mod's citizen look (com.obnerel.tycooncitizens.citizen): layered clothing parts.
package com.obnerel.tycooncitizens.citizen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

/** What a citizen wears: one part per slot ("torso", "legs", ...). */
public record Look(List<Layer> layers) {

    /** The look without any part. */
    public static final Look PLAIN = new Look(List.of());

    /** One part in one slot. */
    public record Layer(String slot, ResourceLocation part) {
    }

    /** Saves the look. */
    public ListTag save() {
        ListTag list = new ListTag();
        for (Layer layer : layers) {
            CompoundTag t = new CompoundTag();
            t.putString("Slot", layer.slot());
            t.putString("Part", layer.part().toString());
            list.add(t);
        }
        return list;
    }

    /** Reads a saved look. */
    public static Look load(ListTag list) {
        List<Layer> layers = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            layers.add(new Layer(t.getString("Slot"), ResourceLocation.parse(t.getString("Part"))));
        }
        return new Look(List.copyOf(layers));
    }
}
