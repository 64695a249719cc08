// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureStart: a structure laid out at a chunk.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.level.ChunkPos;

/** A structure laid out at a chunk: its pieces, none if it did not fit there. */
public class StructureStart {
    private final List<StructurePiece> pieces;

    public StructureStart(@Nullable Structure structure, ChunkPos chunkPos, int references, List<StructurePiece> pieces) {
        this.pieces = List.copyOf(pieces);
    }

    public boolean isValid() {
        return !pieces.isEmpty();
    }

    public List<StructurePiece> getPieces() {
        return pieces;
    }
}
