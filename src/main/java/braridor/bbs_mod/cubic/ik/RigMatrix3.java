/*
 * Supplies 3x3 algebra on column-major float[9] arrays (column c at indices c*3 to c*3+2), plus
 * axis checks and repairs that read the upper-left block of a 4x4 rig matrix through RigMathe.
 * Inputs stay unchanged except in orthogonalisiereUmY, which rewrites the first three columns of
 * its matrix in place. einheit3 serves as the fallback when invertiert3 meets a zero determinant.
 */
package braridor.bbs_mod.cubic.ik;

/** 3x3-Matrix-Operationen (column-major float[9]). */
public final class RigMatrix3
{
    private RigMatrix3()
    {}

    /** Determinante einer 3x3-Matrix. */
    public static float determinante(float[] r)
    {
        // Expands along the first row (r[0], r[3], r[6]); the identity gives 1, and a diagonal
        // matrix gives the product of its diagonal.
        return r[0] * (r[4] * r[8] - r[5] * r[7]) -
            r[3] * (r[1] * r[8] - r[2] * r[7]) +
            r[6] * (r[1] * r[5] - r[2] * r[4]);
    }

    /** Matrix * Matrix (spaltenweise Linearkombination). */
    public static float[] mul3(float[] a, float[] b)
    {
        float[] r = new float[9];

        for (int c = 0; c < 3; c++)
        {
            for (int z = 0; z < 3; z++)
            {
                float s = 0;

                for (int t = 0; t < 3; t++)
                {
                    // Same indexing as RigMathe.mul, with a stride of 3 instead of 4.
                    s += a[t * 3 + z] * b[c * 3 + t];
                }

                r[c * 3 + z] = s;
            }
        }

        return r;
    }

    /** Matrix * Vektor (spaltenweise Linearkombination, kein Versatz). */
    public static float[] mul3v(float[] r, float[] v)
    {
        return new float[] {
            r[0] * v[0] + r[3] * v[1] + r[6] * v[2],
            r[1] * v[0] + r[4] * v[1] + r[7] * v[2],
            r[2] * v[0] + r[5] * v[1] + r[8] * v[2],
        };
    }

    /** Transponierte einer 3x3-Matrix. */
    public static float[] transponiert3(float[] r)
    {
        float[] t = new float[9];

        for (int i = 0; i < 3; i++)
        {
            for (int j = 0; j < 3; j++)
            {
                // Element (row j, column i) of r moves to (row i, column j); for a pure rotation
                // this equals the inverse.
                t[i * 3 + j] = r[j * 3 + i];
            }
        }

        return t;
    }

    /** Invertierung einer 3x3-Matrix (singulär → Einheit). */
    public static float[] invertiert3(float[] r)
    {
        float det = determinante(r);

        // Only an exactly zero determinant takes the identity fallback, unlike the 1e-20 threshold
        // in RigMathe.invertiert.
        if (det == 0)
        {
            return einheit3();
        }

        float[] t = new float[9];

        // Each entry is the adjugate (transposed cofactor matrix) divided by det; t[0] is the
        // cofactor of element (0,0), built from r[4], r[5], r[7] and r[8].
        t[0] = (r[4] * r[8] - r[5] * r[7]) / det;
        t[1] = (r[2] * r[7] - r[1] * r[8]) / det;
        t[2] = (r[1] * r[5] - r[2] * r[4]) / det;
        t[3] = (r[5] * r[6] - r[3] * r[8]) / det;
        t[4] = (r[0] * r[8] - r[2] * r[6]) / det;
        t[5] = (r[2] * r[3] - r[0] * r[5]) / det;
        t[6] = (r[3] * r[7] - r[4] * r[6]) / det;
        t[7] = (r[1] * r[6] - r[0] * r[7]) / det;
        t[8] = (r[0] * r[4] - r[1] * r[3]) / det;

        return t;
    }

    /** Spalten normalisieren (auf einer Kopie). */
    public static float[] normalisiere3(float[] r)
    {
        // Works on a clone so the caller's matrix keeps its scale; zero columns stay zero.
        float[] n = r.clone();

        for (int i = 0; i < 3; i++)
        {
            float l = (float) Math.sqrt(n[i * 3] * n[i * 3] + n[i * 3 + 1] * n[i * 3 + 1] + n[i * 3 + 2] * n[i * 3 + 2]);

            if (l != 0)
            {
                n[i * 3] /= l;
                n[i * 3 + 1] /= l;
                n[i * 3 + 2] /= l;
            }
        }

        return n;
    }

    /** Spalten-Längen der 3x3-Matrix. */
    public static float[] groesse3(float[] r)
    {
        float[] s = new float[3];

        for (int i = 0; i < 3; i++)
        {
            s[i] = (float) Math.sqrt(r[i * 3] * r[i * 3] + r[i * 3 + 1] * r[i * 3 + 1] + r[i * 3 + 2] * r[i * 3 + 2]);
        }

        return s;
    }

    /** 3x3-Diagonalmatrix für gegebene Skalierung. */
    public static float[] skalenMatrix3(float[] s)
    {
        float[] m = new float[9];

        // Off-diagonal entries stay 0 from the new array.
        m[0] = s[0];
        m[4] = s[1];
        m[8] = s[2];

        return m;
    }

    /** 4x4-Variante der Skalenmatrix. */
    public static float[] skalenMatrix4(float[] s)
    {
        return RigMathe.vier(skalenMatrix3(s));
    }

    /** Orthogonalisiert die Achsen um die Y-Spalte und behält die Spaltenlängen.
     *  Ort wird nicht angerührt. */
    public static void orthogonalisiereUmY(float[] m)
    {
        // Lengths are read before any change, so each rebuilt axis gets its original scale back at
        // the end.
        float[] size = RigMathe.groesse(m);
        float[] r0 = RigMathe.spalte(m, 0);
        // Only the Y direction is kept; X and Z are rebuilt from cross products with it.
        float[] r1 = RigVektor.einheitsvektor(RigMathe.spalte(m, 1));
        float[] r2 = RigMathe.spalte(m, 2);

        // r0 is not normalized, so its projection on unit Y is compared with 1; this branch sets Z
        // = X×Y normalized, then X = Y×Z, giving unit axes that are orthogonal to each other.
        if (RigVektor.punktprodukt(r1, r0) < 1)
        {
            r2 = RigVektor.einheitsvektor(RigVektor.kreuz(r0, r1));
            r0 = RigVektor.kreuz(r1, r2);
        }
        else if (RigVektor.punktprodukt(r1, r2) < 1)
        {
            // Here Z is used instead: X = Y×Z normalized, then Z = X×Y.
            r0 = RigVektor.einheitsvektor(RigVektor.kreuz(r1, r2));
            r2 = RigVektor.kreuz(r0, r1);
        }
        else
        {
            // A helper made by rotating Y's components is crossed with Y; for Y = (0,1,0) the
            // helper is (1,0,0), which gives Z = (0,0,1) and then X = (1,0,0).
            r2 = RigVektor.einheitsvektor(RigVektor.kreuz(new float[] { r1[1], r1[2], r1[0] }, r1));
            r0 = RigVektor.kreuz(r1, r2);
        }

        // setzeSpalte writes rows 0 to 2 only, so the translation and fourth row stay untouched.
        RigMathe.setzeSpalte(m, 0, RigVektor.mal(r0, size[0]));
        RigMathe.setzeSpalte(m, 1, RigVektor.mal(r1, size[1]));
        RigMathe.setzeSpalte(m, 2, RigVektor.mal(r2, size[2]));
    }

    /** Sind die ersten drei Spalten orthonormal? */
    public static boolean orthonormal(float[] m)
    {
        for (int i = 0; i < 3; i++)
        {
            float[] a = RigMathe.spalte(m, i);

            // The squared length is compared with 1 at a tolerance of 1e-5, which avoids a square
            // root.
            if (Math.abs(RigVektor.punktprodukt(a, a) - 1) > 1e-5F)
            {
                return false;
            }

            // j < i checks each pair of columns exactly once.
            for (int j = 0; j < i; j++)
            {
                if (Math.abs(RigVektor.punktprodukt(a, RigMathe.spalte(m, j))) > 1e-5F)
                {
                    return false;
                }
            }
        }

        return true;
    }

    /** Spaltenlängen, um den Scherungsfehler korrigiert: das Volumenverhältnis
     *  Ist/Soll (aus Länge) wird als gleichmäßiges Wurzel-Skalar auf alle drei
     *  Längen verteilt. */
    public static float[] groesseOhneScherung(float[] m)
    {
        float[] s = RigMathe.groesse(m);
        float vol = s[0] * s[1] * s[2];

        // A zero length product leaves the raw lengths and avoids a division by zero.
        if (vol != 0)
        {
            // f is the cube root of |volumen| over the length product, so scaling all three
            // lengths by f makes their product equal |volumen|. Example: lengths 1, √2, 1 with
            // volumen 1 give f = cbrt(1/√2) ≈ 0.891 and sizes ≈ 0.891, 1.26, 0.891.
            float f = (float) Math.cbrt(Math.abs(RigMathe.volumen(m) / vol));

            s[0] *= f;
            s[1] *= f;
            s[2] *= f;
        }

        return s;
    }

    public static float[] einheit3()
    {
        float[] r = new float[9];

        r[0] = 1;
        r[4] = 1;
        r[8] = 1;

        return r;
    }
}
