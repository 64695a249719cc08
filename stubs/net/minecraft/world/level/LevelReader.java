// Stand-in for Minecraft's net.minecraft.world.level.LevelReader: read access to a level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.Heightmap;

/** Reads a level: blocks, heights, light and its registries. */
public interface LevelReader extends BlockAndTintGetter {
    boolean isClientSide();

    RegistryAccess registryAccess();

    default <T> HolderLookup<T> holderLookup(ResourceKey<? extends Registry<? extends T>> registry) {
        return registryAccess().lookupOrThrow(registry);
    }

    /** Whether the chunk holding {@code pos} is loaded; the stand-in world keeps everything loaded. */
    default boolean hasChunkAt(BlockPos pos) {
        return !isOutsideBuildHeight(pos);
    }

    /** The y above the highest block of the column that is not air. */
    default int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            if (type.isOpaque().test(getBlockState(new BlockPos(x, y, z)))) return y + 1;
        }
        return getMinBuildHeight();
    }
}
