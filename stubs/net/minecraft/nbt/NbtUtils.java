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

    public static UUID loadUUID(Tag tag) {
        if (!(tag instanceof IntArrayTag t) || t.getAsIntArray().length != 4) {
            throw new IllegalArgumentException("Expected UUID-Tag to be of type IntArray with 4 ints, but found " + tag);
        }
        int[] v = t.getAsIntArray();
        return new UUID(((long) v[0] << 32) | (v[1] & 0xFFFFFFFFL), ((long) v[2] << 32) | (v[3] & 0xFFFFFFFFL));
    }

    /** Reads {Name, Properties}; unknown blocks give air, unknown properties are skipped. */
    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        return BlockState.CODEC.parse(NbtOps.INSTANCE, tag).resultOrPartial().orElse(Blocks.AIR.defaultBlockState());
    }

    public static CompoundTag writeBlockState(BlockState state) {
        return BlockState.CODEC.encodeStart(NbtOps.INSTANCE, state).result()
                .filter(t -> t instanceof CompoundTag).map(t -> (CompoundTag) t).orElseGet(CompoundTag::new);
    }
}
