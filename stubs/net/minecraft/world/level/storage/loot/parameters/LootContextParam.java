// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.parameters.LootContextParam: a named loot parameter.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.ResourceLocation;

/** A named parameter of a loot context, holding values of type T. */
public class LootContextParam<T> {
    private final ResourceLocation name;

    public LootContextParam(ResourceLocation name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "<parameter " + name + ">";
    }
}
