// Stand-in for the game's matrix helpers (host; not rebuilt).
package com.mojang.math;

import org.joml.Matrix4f;

public final class MatrixUtil
{
    private MatrixUtil()
    {}

    /** Multiplies every entry of the matrix by the factor. */
    public static Matrix4f mulComponentWise(Matrix4f matrix, float factor)
    {
        return matrix.set(matrix.m00() * factor, matrix.m01() * factor, matrix.m02() * factor, matrix.m03() * factor,
            matrix.m10() * factor, matrix.m11() * factor, matrix.m12() * factor, matrix.m13() * factor,
            matrix.m20() * factor, matrix.m21() * factor, matrix.m22() * factor, matrix.m23() * factor,
            matrix.m30() * factor, matrix.m31() * factor, matrix.m32() * factor, matrix.m33() * factor);
    }
}
