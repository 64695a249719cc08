// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGenerator: what makes a level's terrain.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.biome.BiomeSource;

/** Makes the terrain of a level; the stand-in world is flat and made on demand, so it only names its biomes. */
public class ChunkGenerator {
    private final BiomeSource biomeSource;

    public ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }
}
