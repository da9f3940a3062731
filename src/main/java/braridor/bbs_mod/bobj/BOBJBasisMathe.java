package braridor.bbs_mod.bobj;

/**
 * Helpers for operations on the basis vectors of 4x4 float array matrices.
 */
public final class BOBJBasisMathe
{
    /**
     * Matrices are float[16] where axis i occupies m[i*4]..m[i*4+2] and m[i*4+3] is its fourth
     * component. The translation is m[12]..m[14].
     */
    private BOBJBasisMathe() {}

    /**
     * Orthogonalizes the basis of the upper left 3x3 submatrix around the Y axis:
     * the other two axes are made orthogonal to Y and their mutual angle is moved
     * halfway towards a right angle, optionally normalizing all axes.
     */
    public static void orthogonalisiereUmY(float[] m, boolean normalisieren)
    {
        /* Y axis is kept, X and Z are adjusted */
        stabil(m, 1, 0, 2, normalisieren);
    }

    /**
     * Axis ia keeps its direction. Axes ib and ic are first stripped of their ia component, then
     * their mutual angle is changed.
     */
    private static void stabil(float[] m, int ia, int ib, int ic, boolean normalisieren)
    {
        float lq = punkt(m, ia, ia);

        // A zero-length kept axis skips the projection, which would otherwise divide by zero.
        if (lq > 0F)
        {
            madd(m, ib, ia, -punkt(m, ib, ia) / lq);
            madd(m, ic, ia, -punkt(m, ic, ia) / lq);

            if (normalisieren)
            {
                mul(m, ia, (float) (1D / Math.sqrt(lq)));
            }
        }

        float[] n2 = new float[3];
        float[] n3 = new float[3];
        float l2 = einheit(m, ib, n2);
        float l3 = einheit(m, ic, n3);
        float cos = n2[0] * n3[0] + n2[1] * n3[1] + n2[2] * n3[2];
        float betrag = Math.abs(cos);

        // Skips axes that are already nearly perpendicular, and nearly parallel axes whose angle
        // is too unstable to use.
        if (betrag > 0.0001F && betrag < 0.9999999F)
        {
            float winkel = (float) Math.acos(cos);
            // Halfway to a right angle: an angle of 60° gives 75°.
            float ziel = winkel + (1.5707964F - winkel) / 2F;

            for (int k = 0; k < 3; k++)
            {
                // Removes the n3 component so n2 becomes a direction perpendicular to n3.
                n2[k] += n3[k] * -cos;
            }

            float f = (float) (Math.sin(ziel) / laenge(n2));

            for (int k = 0; k < 3; k++)
            {
                // n2 now sits at the angle ziel from the old n3, so it has taken half of the
                // correction.
                n2[k] = n2[k] * f + n3[k] * (float) Math.cos(ziel);
            }

            float[] t = kreuz(n2, n3);

            // (n2 × n3) × n2 is the part of n3 perpendicular to n2. The other axis takes the
            // remaining correction, and the pair ends up orthogonal.
            n3 = kreuz(t, n2);

            float rl = laenge(n3);

            if (rl != 0F)
            {
                for (int k = 0; k < 3; k++)
                {
                    n3[k] /= rl;
                }
            }

            if (!normalisieren)
            {
                // Scaling both lengths by sqrt(sin winkel) keeps the area the two axes span:
                // l2·l3·sin(winkel) is unchanged at 90°. At 60° the factor is about 0.93.
                float sf = (float) Math.sqrt(Math.sin(winkel));

                setze(m, ib, n2, l2 * sf);
                setze(m, ic, n3, l3 * sf);
            }
        }

        // If the angle step was skipped, n2 and n3 are still the unit directions from einheit, or
        // zero for a zero-length axis.
        if (normalisieren)
        {
            setze(m, ib, n2, 1F);
            setze(m, ic, n3, 1F);
        }
    }

    /**
     * Normalizes the three basis vectors of m and stores their original
     * lengths into skala.
     */
    public static void normalisiereMitSkala(float[] m, float[] skala)
    {
        for (int i = 0; i < 3; i++)
        {
            float l = laenge(new float[]{m[i * 4], m[i * 4 + 1], m[i * 4 + 2]});

            skala[i] = l;

            // A zero-length axis is left as is and reports scale 0.
            if (l != 0F)
            {
                mul(m, i, 1F / l);
                // The fourth component of each axis is divided as well.
                m[i * 4 + 3] /= l;
            }
        }
    }

    /**
     * Determinant of the upper left 3x3 submatrix.
     */
    public static float determinante3(float[] m)
    {
        return m[0] * (m[5] * m[10] - m[6] * m[9])
            - m[4] * (m[1] * m[10] - m[2] * m[9])
            + m[8] * (m[1] * m[6] - m[2] * m[5]);
    }

    /**
     * Multiplies the three basis vectors of m by f, the translation
     * remains.
     */
    public static void skaliereBasis(float[] m, float f)
    {
        // Neither the fourth components nor m[12]..m[14] are changed.
        for (int i = 0; i < 3; i++)
        {
            mul(m, i, f);
        }
    }

    private static float punkt(float[] m, int i, int j)
    {
        return m[i * 4] * m[j * 4] + m[i * 4 + 1] * m[j * 4 + 1] + m[i * 4 + 2] * m[j * 4 + 2];
    }

    private static void madd(float[] m, int ziel, int quelle, float f)
    {
        for (int k = 0; k < 3; k++)
        {
            m[ziel * 4 + k] += m[quelle * 4 + k] * f;
        }
    }

    private static void mul(float[] m, int i, float f)
    {
        for (int k = 0; k < 3; k++)
        {
            m[i * 4 + k] *= f;
        }
    }

    private static float einheit(float[] m, int i, float[] raus)
    {
        for (int k = 0; k < 3; k++)
        {
            raus[k] = m[i * 4 + k];
        }

        float l = laenge(raus);

        for (int k = 0; k < 3; k++)
        {
            // A zero-length vector yields zero rather than NaN.
            raus[k] = l == 0F ? 0F : raus[k] / l;
        }

        return l;
    }

    private static void setze(float[] m, int i, float[] v, float f)
    {
        for (int k = 0; k < 3; k++)
        {
            m[i * 4 + k] = v[k] * f;
        }
    }

    private static float laenge(float[] v)
    {
        return (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }

    private static float[] kreuz(float[] a, float[] b)
    {
        return new float[] {
            a[1] * b[2] - a[2] * b[1],
            a[2] * b[0] - a[0] * b[2],
            a[0] * b[1] - a[1] * b[0]};
    }
}
