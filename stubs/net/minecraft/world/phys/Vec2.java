// Stand-in for Minecraft's net.minecraft.world.phys.Vec2: an immutable 2D float vector (often a rotation).
package net.minecraft.world.phys;

/** Two floats, e.g. pitch and yaw. */
public class Vec2 {
    public static final Vec2 ZERO = new Vec2(0.0F, 0.0F);

    public final float x;
    public final float y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
