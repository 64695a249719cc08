// Stand-in for Mojang's com.mojang.math.Axis: rotations about the positive and negative x, y and z axes.
package com.mojang.math;

import org.joml.Quaternionf;

/** Builds quaternions that rotate about one axis. */
@FunctionalInterface
public interface Axis {
    Axis XP = r -> new Quaternionf().rotationX(r);
    Axis YP = r -> new Quaternionf().rotationY(r);

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation(degrees * ((float) Math.PI / 180F));
    }
}
