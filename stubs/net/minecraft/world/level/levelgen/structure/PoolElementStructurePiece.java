// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece: a piece made from a pool element.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;

/** A structure piece made from a template pool element at a position. */
public class PoolElementStructurePiece extends StructurePiece {
    private final StructurePoolElement element;
    private final BlockPos position;

    public PoolElementStructurePiece(StructurePoolElement element, BlockPos position, int genDepth) {
        super(genDepth);
        this.element = element;
        this.position = position;
    }

    public StructurePoolElement getElement() {
        return element;
    }

    public BlockPos getPosition() {
        return position;
    }
}
