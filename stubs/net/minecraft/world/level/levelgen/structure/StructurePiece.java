// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructurePiece: one piece of a generated structure.
package net.minecraft.world.level.levelgen.structure;

/** One piece of a generated structure. */
public abstract class StructurePiece {
}
