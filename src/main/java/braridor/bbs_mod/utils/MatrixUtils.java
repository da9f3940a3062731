package braridor.bbs_mod.utils;

import org.joml.Matrix3d;
import org.joml.Vector3d;
import org.joml.Vector3f;

public final class MatrixUtils
{
    private MatrixUtils()
    {}

    public static Vector3f cast3dTo3f(Vector3d vector)
    {
        return new Vector3f((float) vector.x, (float) vector.y, (float) vector.z);
    }

    /** Euler rotations applied in the named order (radians). */
    public enum RotationOrder
    {
        /** Turn about y, then x, then z: R = Ry · Rx · Rz. */
        YXZ;

        /** The rotation matrix of angles given in this order (y, x, z). */
        public Matrix3d getRotationMatrix(double y, double x, double z)
        {
            return new Matrix3d().rotationY(y).rotateX(x).rotateZ(z);
        }

        /** The angles of a rotation matrix made in this order, as (x, y, z). */
        public Vector3d getEulerAngles(Matrix3d matrix)
        {
            double x = Math.asin(Math.max(-1D, Math.min(1D, -matrix.m21)));

            return new Vector3d(x, Math.atan2(matrix.m20, matrix.m22), Math.atan2(matrix.m01, matrix.m11));
        }
    }
}
