/*
 * Converts rotations between column-major 3x3 matrices and quaternions stored as [w, x, y, z], and
 * multiplies, conjugates, normalizes and interpolates those quaternions. quaternion strips the
 * scale from a 4x4 block before quaternion3 extracts a quaternion whose w is non-negative.
 * quaternionZuMatrix and quaternionZuMatrix4 turn a quaternion back into a rotation block. Array
 * results are new arrays, and the inputs are not modified.
 */
package braridor.bbs_mod.cubic.ik;

/** Rotations-Darstellungen: 3x3-Matrix ↔ Quaternion ↔ 4x4-Matrix. */
public final class RigQuaternion
{
    private RigQuaternion()
    {}

    /** Quaternion aus reiner Rotationsmatrix (normalisierter Fall). */
    public static float[] quaternion3(float[] eingabe)
    {
        float[] m = eingabe.clone();

        /* Welt-Spiegelung (negative Determinante) aus der Rotation entfernen */
        float det = RigMatrix3.determinante(m);

        // A NaN or infinite determinant makes the input unusable, so the identity is converted
        // instead.
        if (Float.isNaN(det) || Float.isInfinite(det))
        {
            m = RigMatrix3.einheit3();
        }
        else if (det < 0)
        {
            RigZerlegung.negiere(m);
        }

        float[] q = new float[4];

        // The branch is chosen from the signs and order of the diagonal so that the sqrt argument
        // stays large and s stays away from zero before it is inverted.
        if (m[8] < 0)
        {
            if (m[0] > m[4])
            {
                // Example: a 180° turn about X, diag(1, -1, -1), lands here with trace 4, s = 4,
                // q[1] = 1 and the rest 0, giving [0, 1, 0, 0].
                float trace = 1 + m[0] - m[4] - m[8];
                float s = 2 * (float) Math.sqrt(trace);

                // Flipping s gives q[0] = (m[5] - m[7]) * s a non-negative sign, keeping w ≥ 0;
                // the next two branches use the same step.
                if (m[5] < m[7])
                {
                    s = -s;
                }

                q[1] = 0.25F * s;
                s = 1 / s;

                q[0] = (m[5] - m[7]) * s;
                q[2] = (m[1] + m[3]) * s;
                q[3] = (m[6] + m[2]) * s;

                // With trace exactly 1 and the other parts zero, s is 2 and q[1] would be 0.5, so
                // it is forced to 1 to keep a unit quaternion.
                if (trace == 1 && q[0] == 0 && q[2] == 0 && q[3] == 0)
                {
                    q[1] = 1;
                }
            }
            else
            {
                float trace = 1 - m[0] + m[4] - m[8];
                float s = 2 * (float) Math.sqrt(trace);

                if (m[6] < m[2])
                {
                    s = -s;
                }

                q[2] = 0.25F * s;
                s = 1 / s;

                q[0] = (m[6] - m[2]) * s;
                q[1] = (m[1] + m[3]) * s;
                q[3] = (m[5] + m[7]) * s;

                if (trace == 1 && q[0] == 0 && q[1] == 0 && q[3] == 0)
                {
                    q[2] = 1;
                }
            }
        }
        else
        {
            if (m[0] < -m[4])
            {
                float trace = 1 - m[0] - m[4] + m[8];
                float s = 2 * (float) Math.sqrt(trace);

                if (m[1] < m[3])
                {
                    s = -s;
                }

                q[3] = 0.25F * s;
                s = 1 / s;

                q[0] = (m[1] - m[3]) * s;
                q[1] = (m[6] + m[2]) * s;
                q[2] = (m[5] + m[7]) * s;

                if (trace == 1 && q[0] == 0 && q[1] == 0 && q[2] == 0)
                {
                    q[3] = 1;
                }
            }
            else
            {
                // Example: the identity gives trace 4, s = 4, q[0] = 1 and the rest 0, that is [1,
                // 0, 0, 0].
                float trace = 1 + m[0] + m[4] + m[8];
                float s = 2 * (float) Math.sqrt(trace);

                q[0] = 0.25F * s;
                s = 1 / s;

                q[1] = (m[5] - m[7]) * s;
                q[2] = (m[6] - m[2]) * s;
                q[3] = (m[1] - m[3]) * s;

                if (trace == 1 && q[1] == 0 && q[2] == 0 && q[3] == 0)
                {
                    q[0] = 1;
                }
            }
        }

        return q;
    }

    /** Quaternion aus dem 3x3-Block einer 4x4-Matrix. */
    public static float[] quaternion(float[] m)
    {
        // Columns are normalized first so that scale in the 4x4 block does not distort the
        // extraction.
        return quaternion3(RigMatrix3.normalisiere3(RigMathe.drei(m)));
    }

    /** Quaternion → reine Rotationsmatrix. */
    public static float[] quaternionZuMatrix(float[] q)
    {
        // Multiplying by √2 folds the rotation formula's factor 2 into every product (qbb = 2y²);
        // the products run in double before the final cast, and the result is a pure rotation only
        // for a unit quaternion.
        double q0 = Math.sqrt(2) * q[0];
        double q1 = Math.sqrt(2) * q[1];
        double q2 = Math.sqrt(2) * q[2];
        double q3 = Math.sqrt(2) * q[3];

        double qda = q0 * q1;
        double qdb = q0 * q2;
        double qdc = q0 * q3;
        double qaa = q1 * q1;
        double qab = q1 * q2;
        double qac = q1 * q3;
        double qbb = q2 * q2;
        double qbc = q2 * q3;
        double qcc = q3 * q3;

        float[] m = new float[9];

        // The output is column-major, so m[1] is row 1 of column 0; [1, 0, 0, 0] yields the
        // identity.
        m[0] = (float) (1 - qbb - qcc);
        m[1] = (float) (qdc + qab);
        m[2] = (float) (-qdb + qac);
        m[3] = (float) (-qdc + qab);
        m[4] = (float) (1 - qaa - qcc);
        m[5] = (float) (qda + qbc);
        m[6] = (float) (qdb + qac);
        m[7] = (float) (-qda + qbc);
        m[8] = (float) (1 - qaa - qbb);

        return m;
    }

    /** Quaternion → 4x4-Matrix (ohne Translation). */
    public static float[] quaternionZuMatrix4(float[] q)
    {
        return RigMathe.vier(quaternionZuMatrix(q));
    }

    /** Quaternion-Hamilton-Produkt a * b ([w x y z]). */
    public static float[] mulQuat(float[] a, float[] b)
    {
        // When the product is used to rotate vectors, b is applied first and a second.
        return new float[] {
            a[0] * b[0] - a[1] * b[1] - a[2] * b[2] - a[3] * b[3],
            a[0] * b[1] + a[1] * b[0] + a[2] * b[3] - a[3] * b[2],
            a[0] * b[2] + a[2] * b[0] + a[3] * b[1] - a[1] * b[3],
            a[0] * b[3] + a[3] * b[0] + a[1] * b[2] - a[2] * b[1],
        };
    }

    /** Quaternion-Konjugierte. */
    public static float[] konjugiert(float[] q)
    {
        // For a unit quaternion this is its inverse.
        return new float[] { q[0], -q[1], -q[2], -q[3] };
    }

    public static float punktprodukt4(float[] a, float[] b)
    {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2] + a[3] * b[3];
    }

    /** Quaternion normalisieren. */
    public static float[] normalisiereQuat(float[] q)
    {
        float l = (float) Math.sqrt(punktprodukt4(q, q));

        if (l == 0)
        {
            // A zero quaternion becomes the identity rotation instead of being divided by zero.
            return new float[] { 1, 0, 0, 0 };
        }

        return new float[] { q[0] / l, q[1] / l, q[2] / l, q[3] / l };
    }

    /** Sphärische lineare Interpolation über den kürzeren Weg; bei fast gleichen
     *  Quaternionen linear. */
    public static float[] slerp(float[] a, float[] b, float t)
    {
        float cosom = punktprodukt4(a, b);
        float[] q = a.clone();

        // q and -q are the same rotation; negating a when the dot product is negative makes the
        // blend take the shorter arc.
        if (cosom < 0)
        {
            cosom = -cosom;

            for (int i = 0; i < 4; i++)
            {
                q[i] = -q[i];
            }
        }

        float w0, w1;

        // As cosom approaches 1, sinom approaches 0, so plain linear weights replace the division.
        if (Math.abs(cosom) < 0.9999F)
        {
            float omega = (float) Math.acos(cosom);
            float sinom = (float) Math.sin(omega);

            w0 = (float) Math.sin((1 - t) * omega) / sinom;
            // Example: at cosom = 0 and t = 0.5, omega is π/2, sinom is 1, and both weights are
            // sin(π/4) ≈ 0.707.
            w1 = (float) Math.sin(t * omega) / sinom;
        }
        else
        {
            w0 = 1 - t;
            w1 = t;
        }

        float[] result = new float[4];

        for (int i = 0; i < 4; i++)
        {
            // The possibly negated a is the one blended, so t = 0 can return -a, which is the same
            // rotation.
            result[i] = w0 * q[i] + w1 * b[i];
        }

        return result;
    }
}
