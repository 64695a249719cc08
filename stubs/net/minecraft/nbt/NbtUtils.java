// Stand-in for Minecraft's net.minecraft.nbt.NbtUtils: helpers for UUIDs and block states in NBT.
package net.minecraft.nbt;

import java.util.UUID;
import net.minecraft.core.HolderGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** UUID and block state conversions. */
public final class NbtUtils {
    private NbtUtils() {
    }

    /** The UUID as four ints, most significant first. */
    public static IntArrayTag createUUID(UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        return new IntArrayTag(new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    /** Reads {Name, Properties}; unknown blocks give air, unknown properties are skipped. */
    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        return BlockState.CODEC.parse(NbtOps.INSTANCE, tag).resultOrPartial().orElse(Blocks.AIR.defaultBlockState());
    }
}
