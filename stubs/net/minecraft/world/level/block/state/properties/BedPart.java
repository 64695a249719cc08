// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BedPart: which half of a bed a block is.
package net.minecraft.world.level.block.state.properties;

/** Tells which half of a bed a block is. */
public enum BedPart {
    HEAD, FOOT
}
