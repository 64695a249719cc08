// Stand-in for Minecraft's net.minecraft.core.Position: a point with double coordinates.
package net.minecraft.core;

/** A point in the world (Vec3 is one). */
public interface Position {
    double x();

    double y();

    double z();
}
