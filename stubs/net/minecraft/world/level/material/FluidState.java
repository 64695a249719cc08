// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: the fluid in a block (always none here).
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** The fluid in a block; the stand-in world has no fluids, so there is only the empty one. */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState();

    private FluidState() {
    }

    /** The block left behind when the block holding this fluid is removed. */
    public BlockState createLegacyBlock() {
        return Blocks.AIR.defaultBlockState();
    }
}
