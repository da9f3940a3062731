package braridor.bbs_mod.graphics;

import org.joml.Matrix3f;

/**
 * The rotation of the camera that the world pass is drawn from (the inverse of the view's
 * rotation), for turning normals and billboards back into the world.
 */
public final class InverseView
{
    private static final Matrix3f ROTATION = new Matrix3f();

    private InverseView()
    {}

    public static Matrix3f get()
    {
        return ROTATION;
    }

    public static void set(Matrix3f rotation)
    {
        ROTATION.set(rotation);
    }
}
