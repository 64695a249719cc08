// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome: a biome (the stand-in world has one kind).
package net.minecraft.world.level.biome;

/** A biome, known by its base temperature. */
public record Biome(float baseTemperature) {
}
