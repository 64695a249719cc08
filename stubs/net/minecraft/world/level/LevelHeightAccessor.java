// Stand-in for Minecraft's net.minecraft.world.level.LevelHeightAccessor: the build height range of a level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** The height range blocks may be in: from -64 up to (not including) 320, as in the overworld. */
public interface LevelHeightAccessor {
    default int getHeight() {
        return 384;
    }

    default int getMinBuildHeight() {
        return -64;
    }

    default int getMaxBuildHeight() {
        return getMinBuildHeight() + getHeight();
    }

    default boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight();
    }
}
