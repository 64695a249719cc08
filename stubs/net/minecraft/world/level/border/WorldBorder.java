// Stand-in for Minecraft's net.minecraft.world.level.border.WorldBorder: the square edge of the world.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/** A square border around a centre; the default one is as wide as the vanilla world. */
public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7;

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX(), pos.getZ());
    }

    public boolean isWithinBounds(double x, double z) {
        return x + 1 > getMinX() && x < getMaxX() && z + 1 > getMinZ() && z < getMaxZ();
    }

    public double getMinX() {
        return centerX - size / 2;
    }

    public double getMaxX() {
        return centerX + size / 2;
    }

    public double getMinZ() {
        return centerZ - size / 2;
    }

    public double getMaxZ() {
        return centerZ + size / 2;
    }
}
