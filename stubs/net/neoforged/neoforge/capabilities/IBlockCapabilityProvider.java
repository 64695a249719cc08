// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.IBlockCapabilityProvider: gives a block's capability in a level.
package net.neoforged.neoforge.capabilities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Gives the capability of a block at a position, or null. */
@FunctionalInterface
public interface IBlockCapabilityProvider<T, C> {
    @Nullable
    T getCapability(Level level, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity, C context);
}
