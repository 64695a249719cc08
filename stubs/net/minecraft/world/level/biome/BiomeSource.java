// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeSource: where a generator takes its biomes from.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

/** Gives the biome at a position; the stand-in gives the same biome everywhere. */
public class BiomeSource {
    private final Holder<Biome> biome;

    public BiomeSource(Holder<Biome> biome) {
        this.biome = biome;
    }

    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        return biome;
    }
}
