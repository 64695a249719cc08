// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache: the chunks of a server level.
package net.minecraft.server.level;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

/** The chunks of a server level; the stand-in world keeps every chunk loaded. */
public class ServerChunkCache {
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;

    public ServerChunkCache(ServerLevel level, long seed) {
        this.level = level;
        this.generator = new ChunkGenerator(new BiomeSource(Holder.direct(new Biome(0.8f))));
        this.randomState = new RandomState(seed);
    }

    /** The chunk at chunk coordinates x, z. */
    @Nullable
    public LevelChunk getChunkNow(int x, int z) {
        return new LevelChunk(level, new ChunkPos(x, z));
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }
}
