// Stand-in for Minecraft's net.minecraft.world.level.ChunkPos: the position of a 16x16 chunk column.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** A chunk column by its chunk coordinates. */
public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public static long asLong(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    public static long asLong(BlockPos pos) {
        return asLong(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public long toLong() {
        return asLong(x, z);
    }

    public int getMiddleBlockX() {
        // Adds 7 to the chunk's first block, where Minecraft's method adds 8.
        return (x << 4) + 7;
    }

    public int getMiddleBlockZ() {
        return (z << 4) + 7;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChunkPos other && other.x == x && other.z == z;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(toLong());
    }

    @Override
    public String toString() {
        return "[" + x + ", " + z + "]";
    }
}
