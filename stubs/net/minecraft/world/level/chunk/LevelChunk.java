// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: a 16x16 column of a level.
package net.minecraft.world.level.chunk;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A view of one chunk column of a level: its blocks and block entities. */
public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    /** The block entities of this chunk by position. */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return level.blockEntitiesInChunk(pos.x, pos.z);
    }
}
