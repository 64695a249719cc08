// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.Structure: a kind of generated structure.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A kind of structure; it lays out its pieces at a chunk from a seeded random. */
public abstract class Structure {
    /** The pieces laid out at a chunk, none if the structure does not go there. */
    protected abstract List<StructurePiece> findPieces(ChunkPos chunkPos, RandomSource random);

    public StructureStart generate(RegistryAccess registryAccess, ChunkGenerator generator, BiomeSource biomeSource,
                                   RandomState randomState, StructureTemplateManager templates, long seed,
                                   ChunkPos chunkPos, int references, LevelHeightAccessor height,
                                   Predicate<Holder<Biome>> validBiome) {
        RandomSource random = RandomSource.create(seed ^ chunkPos.toLong());
        Holder<Biome> biome = biomeSource.getNoiseBiome(chunkPos.getMiddleBlockX() >> 2, 0, chunkPos.getMiddleBlockZ() >> 2);
        if (!validBiome.test(biome)) return new StructureStart(this, chunkPos, references, List.of());
        return new StructureStart(this, chunkPos, references, findPieces(chunkPos, random));
    }
}
