// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructurePiece: one piece of a generated structure.
package net.minecraft.world.level.levelgen.structure;

/** One piece of a generated structure, counted by its generation depth. */
public abstract class StructurePiece {
    protected final int genDepth;

    protected StructurePiece(int genDepth) {
        this.genDepth = genDepth;
    }

    public int getGenDepth() {
        return genDepth;
    }
}
