// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.SlabType: which part of a block a slab fills.
package net.minecraft.world.level.block.state.properties;

/** Tells which part of a block a slab fills. */
public enum SlabType {
    TOP, BOTTOM, DOUBLE
}
