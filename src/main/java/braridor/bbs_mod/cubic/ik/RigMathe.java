/*
 * Provides the rig's 4x4 matrix helpers on column-major float[16] arrays, where column i occupies
 * indices i*4 to i*4+3 and the translation sits at indices 12 to 14. Most methods return new
 * arrays, but setzeOrt, setzeSpalte, normalisiere and skaliere write into the matrix they are
 * given. drei and vier move the upper-left block to and from column-major float[9], which lets the
 * 3x3 code work on rig matrices. invertiert falls back to identity for near-singular input.
 */
package braridor.bbs_mod.cubic.ik;

import braridor.bbs_mod.bobj.BOBJBasisMathe;

import org.joml.Matrix4f;

/**
 * Gemeinsame 4x4-/3x3-Algebra für das Rig (column-major float[16], Punkte als
 * Vektor[3]).
 */
public final class RigMathe
{
    private RigMathe()
    {}

    /**
     * Only the diagonal is set; every other entry stays 0 from the fresh array.
     */
    public static float[] einheit()
    {
        float[] m = new float[16];

        m[15] = 1;
        m[10] = 1;
        m[5] = 1;
        m[0] = 1;

        return m;
    }

    public static float[] kopie(float[] a)
    {
        return a.clone();
    }

    /**
     * Matrix4f.get and set on float arrays use column-major order, so the JOML round trip keeps
     * this layout unchanged.
     */
    public static float[] von(Matrix4f m)
    {
        return m.get(new float[16]);
    }

    public static Matrix4f zuJoml(float[] m)
    {
        return new Matrix4f().set(m);
    }

    /** c = a * b (column-major). */
    public static float[] mul(float[] a, float[] b)
    {
        float[] r = new float[16];

        for (int c = 0; c < 4; c++)
        {
            for (int z = 0; z < 4; z++)
            {
                float s = 0;

                for (int t = 0; t < 4; t++)
                {
                    // a[t*4+z] is row z, column t of a, so entry (row z, column c) is row z of a
                    // times column c of b; with a as the identity, r equals b.
                    s += a[t * 4 + z] * b[c * 4 + t];
                }

                r[c * 4 + z] = s;
            }
        }

        return r;
    }

    /** Invertierung. Ist die Matrix (nahezu) singulär, wird die Einheit
     *  zurückgegeben. */
    public static float[] invertiert(float[] a)
    {
        Matrix4f m = new Matrix4f().set(a);

        // A determinant below 1e-20 in magnitude returns identity instead of an inverse divided by
        // a near-zero value.
        if (Math.abs(m.determinant()) < 1e-20F)
        {
            return einheit();
        }

        return m.invert().get(new float[16]);
    }

    /** Punkt transformieren (inkl. Translation). */
    public static float[] punkt(float[] m, float[] v)
    {
        return new float[] {
            m[0] * v[0] + m[4] * v[1] + m[8] * v[2] + m[12],
            m[1] * v[0] + m[5] * v[1] + m[9] * v[2] + m[13],
            m[2] * v[0] + m[6] * v[1] + m[10] * v[2] + m[14],
        };
    }

    /** Richtung transformieren (ohne Translation). */
    public static float[] richtung(float[] m, float[] v)
    {
        return new float[] {
            m[0] * v[0] + m[4] * v[1] + m[8] * v[2],
            m[1] * v[0] + m[5] * v[1] + m[9] * v[2],
            m[2] * v[0] + m[6] * v[1] + m[10] * v[2],
        };
    }

    public static float[] ort(float[] m)
    {
        return new float[] { m[12], m[13], m[14] };
    }

    public static void setzeOrt(float[] m, float[] o)
    {
        m[12] = o[0];
        m[13] = o[1];
        m[14] = o[2];
    }

    public static float[] spalte(float[] m, int i)
    {
        // Only rows 0 to 2 of column i are read, so spalte(m, 3) returns the same values as ort.
        return new float[] { m[i * 4], m[i * 4 + 1], m[i * 4 + 2] };
    }

    public static void setzeSpalte(float[] m, int i, float[] v)
    {
        m[i * 4] = v[0];
        m[i * 4 + 1] = v[1];
        m[i * 4 + 2] = v[2];
    }

    /** Linker oberer 3x3-Block als float[9]. */
    public static float[] drei(float[] m)
    {
        float[] r = new float[9];

        for (int i = 0; i < 3; i++)
        {
            // Row 3 of each column is dropped, so translation and fourth-row entries do not reach
            // the 3x3 block.
            System.arraycopy(m, i * 4, r, i * 3, 3);
        }

        return r;
    }

    /** 3x3-Block wieder zur 4x4-Matrix aufweiten (ohne Translation). */
    public static float[] vier(float[] r3)
    {
        // Starting from identity leaves the translation at zero and m[15] at 1.
        float[] m = einheit();

        for (int i = 0; i < 3; i++)
        {
            System.arraycopy(r3, i * 3, m, i * 4, 3);
        }

        return m;
    }

    /** 3x3-Block mal 4x4-Matrix; der Ort von m bleibt erhalten. */
    public static float[] mul3x4(float[] r3, float[] m)
    {
        float[] r = mul(vier(r3), m);

        // vier(r3) * m also transforms m's translation column; writing the old translation back
        // means only the axes change.
        setzeOrt(r, ort(m));

        return r;
    }

    /** Spalte i als Länge (Skalierungsbetrag). */
    public static float[] groesse(float[] m)
    {
        return new float[] {
            RigVektor.laenge(spalte(m, 0)),
            RigVektor.laenge(spalte(m, 1)),
            RigVektor.laenge(spalte(m, 2)),
        };
    }

    /** Spalten auf Länge 1 bringen (mutiert), gibt die bisherigen Beträge
     *  zurück. 0-Spalten bleiben unverändert. */
    public static float[] normalisiere(float[] m)
    {
        float[] skala = new float[3];

        for (int i = 0; i < 3; i++)
        {
            // The length comes from spalte, which reads only rows 0 to 2.
            float l = RigVektor.laenge(spalte(m, i));

            skala[i] = l;

            if (l != 0)
            {
                m[i * 4] /= l;
                m[i * 4 + 1] /= l;
                m[i * 4 + 2] /= l;
                // The fourth-row entry is divided as well; for an affine matrix it is 0 and stays
                // 0.
                m[i * 4 + 3] /= l;
            }
        }

        // Example: a column (0, 3, 0) becomes (0, 1, 0) and skala holds 3, while a zero column
        // leaves 0 in skala.
        return skala;
    }

    /** Jede der ersten drei Spalten mit dem Faktor skaliert (mutiert). */
    public static void skaliere(float[] m, float[] s)
    {
        for (int i = 0; i < 3; i++)
        {
            // Only rows 0 to 2 are scaled; passing normalisiere's result back restores the scale
            // it removed.
            m[i * 4] *= s[i];
            m[i * 4 + 1] *= s[i];
            m[i * 4 + 2] *= s[i];
        }
    }

    /** Determinante des 3x3-Blocks (Spiegelungsprüfung). */
    public static float volumen(float[] m)
    {
        return BOBJBasisMathe.determinante3(m);
    }

    /** Negative Welt-Spiegelung. */
    public static boolean negativ(float[] m)
    {
        // Only a strictly negative volumen counts; zero is reported as not mirrored.
        return volumen(m) < 0;
    }
}
