// Stand-in for the game's rotation axes (host; not rebuilt).
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis
{
    Axis XN = (angle) -> new Quaternionf().rotationX(-angle);
    Axis XP = (angle) -> new Quaternionf().rotationX(angle);
    Axis YP = (angle) -> new Quaternionf().rotationY(angle);
    Axis ZP = (angle) -> new Quaternionf().rotationZ(angle);

    /** A rotation by the angle in radians about this axis. */
    Quaternionf rotation(float angle);

    default Quaternionf rotationDegrees(float degrees)
    {
        return this.rotation((float) Math.toRadians(degrees));
    }
}
