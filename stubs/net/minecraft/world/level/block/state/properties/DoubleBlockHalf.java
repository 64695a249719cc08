// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.DoubleBlockHalf: which half of a two-high block a block is.
package net.minecraft.world.level.block.state.properties;

/** Tells which half of a two-high block a block is. */
public enum DoubleBlockHalf {
    UPPER, LOWER
}
