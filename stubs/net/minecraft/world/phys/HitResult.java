// Stand-in for Minecraft's net.minecraft.world.phys.HitResult: where a ray hit something.
package net.minecraft.world.phys;

/** The point a ray hit, and what kind of thing it hit. */
public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public Vec3 getLocation() {
        return location;
    }
}
