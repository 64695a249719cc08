// Stand-in for Minecraft's net.minecraft.world.level.BlockGetter: read access to block states and block entities.
package net.minecraft.world.level;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Reads block states and block entities by position. */
public interface BlockGetter extends LevelHeightAccessor {
    @Nullable
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    default int getLightEmission(BlockPos pos) {
        return getBlockState(pos).getLightEmission();
    }
}
