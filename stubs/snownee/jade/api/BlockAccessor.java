// Stand-in for Jade's snownee.jade.api.BlockAccessor: a looked-at block, its state, block entity and server data.
package snownee.jade.api;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A looked-at block. */
public interface BlockAccessor extends Accessor<BlockEntity> {

    /** The block looked at. */
    Block getBlock();

    /** Its block entity, if any. */
    @Nullable
    BlockEntity getBlockEntity();

    /** An accessor for the block at the position, carrying the server data. */
    static BlockAccessor of(Level level, BlockPos pos, CompoundTag serverData) {
        // Reads the level each call; Jade's accessor stores what it was built from.
        return new Plain(level, pos, serverData);
    }

    /** The plain accessor. */
    record Plain(Level level, BlockPos pos, CompoundTag serverData) implements BlockAccessor {
        @Override
        public Block getBlock() {
            return level.getBlockState(pos).getBlock();
        }

        @Override
        public CompoundTag getServerData() {
            return serverData;
        }

        @Override
        public BlockEntity getBlockEntity() {
            return level.getBlockEntity(pos);
        }
    }
}
