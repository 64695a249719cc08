// Stand-in for Minecraft's net.minecraft.world.level.levelgen.presets.WorldPreset: a kind of world (normal, flat, ...).
package net.minecraft.world.level.levelgen.presets;

import java.util.List;

import net.minecraft.world.level.levelgen.WorldDimensions;

/** A kind of world and the dimensions it has. */
public record WorldPreset(List<String> dimensions) {
    public WorldDimensions createWorldDimensions() {
        return new WorldDimensions(dimensions);
    }
}
