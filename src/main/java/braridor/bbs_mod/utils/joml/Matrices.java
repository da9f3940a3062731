package braridor.bbs_mod.utils.joml;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Matrix and rotation helpers.
 */
public final class Matrices
{
    private Matrices()
    {}

    /** The rotation of Euler angles in degrees, turned about Z, then Y, then X of the turned axes. */
    public static Quaternionf toLocalRotationZYXDegrees(Vector3f rotate)
    {
        return new Quaternionf()
            .rotateZ((float) Math.toRadians(rotate.z))
            .rotateY((float) Math.toRadians(rotate.y))
            .rotateX((float) Math.toRadians(rotate.x));
    }
}
