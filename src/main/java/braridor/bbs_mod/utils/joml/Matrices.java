package braridor.bbs_mod.utils.joml;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Matrix and rotation helpers.
 */
public final class Matrices
{
    private static final Matrix3f ROTATION = new Matrix3f();
    private static final Matrix3f LERP_A = new Matrix3f();
    private static final Matrix3f LERP_B = new Matrix3f();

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

    /** Turns the vector in place by the pitch (about X), then the yaw (about Y), in radians. */
    public static Vector3f rotate(Vector3f vector, float pitch, float yaw)
    {
        return ROTATION.identity().rotateY(yaw).rotateX(pitch).transform(vector);
    }

    /** The forward vector (0, 0, 1) turned by the pitch and the yaw. */
    public static Vector3f rotation(float pitch, float yaw)
    {
        return rotate(new Vector3f(0F, 0F, 1F), pitch, yaw);
    }

    public static Matrix4f lerp(Matrix4f a, Matrix4f b, float t)
    {
        return lerp(a, b, t, new Matrix4f());
    }

    /** Between a and b: the rotation turned along the shortest arc, the translation straight. */
    public static Matrix4f lerp(Matrix4f a, Matrix4f b, float t, Matrix4f out)
    {
        Quaternionf rotation = new Quaternionf().setFromNormalized(LERP_A.set(a))
            .slerp(new Quaternionf().setFromNormalized(LERP_B.set(b)), t);

        return out.identity().rotate(rotation).setTranslation(a.getTranslation(new Vector3f()).lerp(b.getTranslation(new Vector3f()), t));
    }
}
