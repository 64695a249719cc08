// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece: a piece made from a pool element.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;

/** The call the mod makes; the stand-in generates no such pieces, so nothing here runs it. */
public class PoolElementStructurePiece extends StructurePiece {
    public StructurePoolElement getElement() {
        throw new UnsupportedOperationException();
    }
}
