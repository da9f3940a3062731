/*
 * Builds a matrix from a known rotation times a known scale and checks that
 * RigZerlegung.polarzerlegung splits it back into u and p. All three are nine floats in JOML's
 * column-major order.
 */
package braridor.bbs_mod.cubic.ik;

import org.joml.Matrix3f;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

class RigZerlegungTest
{
    /** r = Drehung · Skalierung zerfaellt in genau diese Drehung und diese Skalierung. */
    @Test
    void polarzerlegungTrenntDrehungVonSkalierung()
    {
        Matrix3f dreh = new Matrix3f().rotateXYZ(0.4F, -1.1F, 2.0F);
        Matrix3f skala = new Matrix3f().scaling(2F, 3F, 0.5F);
        float[] u = new float[9];
        float[] p = new float[9];

        RigZerlegung.polarzerlegung(new Matrix3f(dreh).mul(skala).get(new float[9]), u, p);

        assertArrayEquals(dreh.get(new float[9]), u, 1e-5F);
        assertArrayEquals(skala.get(new float[9]), p, 1e-5F);
    }
}
