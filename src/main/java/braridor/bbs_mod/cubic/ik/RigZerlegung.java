/*
 * Splits 4×4 transforms stored as float[16] into location, rotation and per-axis size, and builds
 * them back. The 3×3 arrays are stored column by column (index column*3+row), as zerlege and
 * polarzerlegung both read and write them. Interpolation uses a polar decomposition computed
 * through IKSvd, with quaternion slerp for the rotation part and linear blending for the rest. The
 * multiply modes decompose both operands and recombine the parts. The class holds no state.
 */
package braridor.bbs_mod.cubic.ik;

import braridor.bbs_mod.cubic.ik.blender.IKMatN;
import braridor.bbs_mod.cubic.ik.blender.IKSvd;

/* === Matrix-Zerlegungen, Interpolation und Mischmodi === */

public final class RigZerlegung
{
    private RigZerlegung()
    {}

    /* === Zerlegung/Zusammensetzung === */

    /**
     * Zerlegt in Drehung und Groesse; Rueckgabe: Ortsspalte. Bei negativer Determinante
     * werden Drehung und Groesse negiert.
     */
    public static float[] zerlege(float[] m, float[] rot, float[] size)
    {
        // Each column's length becomes the axis size, and the column divided by it becomes the
        // rotation column; a zero-length column gives a zero rotation column instead of dividing
        // by zero. Example: column (0,3,4) gives size 5 and rotation column (0,0.6,0.8).
        for (int i = 0; i < 3; i++)
        {
            float[] c = RigMathe.spalte(m, i);

            size[i] = RigVektor.laenge(c);

            for (int j = 0; j < 3; j++)
            {
                rot[i * 3 + j] = size[i] == 0F ? 0F : c[j] / size[i];
            }
        }

        // A mirrored matrix has a negative determinant; negating all nine entries of a 3×3 flips
        // that sign, and negating the sizes as well keeps rotation times size equal to the
        // original columns.
        if (RigMatrix3.determinante(rot) < 0F)
        {
            for (int k = 0; k < 9; k++)
            {
                rot[k] = -rot[k];
            }

            for (int k = 0; k < 3; k++)
            {
                size[k] = -size[k];
            }
        }

        return RigMathe.ort(m);
    }

    /**
     * Umkehrung von {@link #zerlege}: Ort, Drehung und Groesse zu einer 4×4-Matrix.
     */
    public static float[] zusammen(float[] loc, float[] rot, float[] size)
    {
        // The rotation is widened to 4×4, its columns are scaled by size, and the location is set
        // last.
        float[] m = RigMathe.vier(rot);

        RigMathe.skaliere(m, size);
        RigMathe.setzeOrt(m, loc);

        return m;
    }

    /**
     * Wie {@link #zusammen}, die Drehung aus Euler-Winkeln in der gegebenen Reihenfolge.
     */
    public static float[] zusammenEuler(float[] loc, float[] eul, float[] size, String ordnung)
    {
        return zusammen(loc, RigEuler.zuMatrix(eul, ordnung), size);
    }

    /**
     * Euler-Winkel einer 4×4-Matrix: Drehteil zuerst normalisieren, dann umrechnen.
     */
    public static float[] euler(float[] m, String ordnung)
    {
        return RigEuler.ausMatrix(RigMatrix3.normalisiere3(RigMathe.drei(m)), ordnung);
    }

    public static float[] eulerNahe(float[] m, float[] bezug, String ordnung)
    {
        return RigEuler.ausMatrixNahe(RigMatrix3.normalisiere3(RigMathe.drei(m)), bezug, ordnung);
    }

    /* === Polarzerlegung === */

    /** Polarzerlegung r = U·P ueber die Singulaerwertzerlegung. */
    public static void polarzerlegung(float[] r, float[] rU, float[] rP)
    {
        // Loads r with a(i,j) = r[j*3+i], i.e. row i, column j from column-major storage.
        IKMatN a = new IKMatN(3, 3);

        for (int i = 0; i < 3; i++)
        {
            for (int j = 0; j < 3; j++)
            {
                a.set(i, j, r[j * 3 + i]);
            }
        }

        IKSvd svd = new IKSvd(a);

        double[][] w = new double[3][3];
        double[][] v = new double[3][3];

        for (int i = 0; i < 3; i++)
        {
            for (int j = 0; j < 3; j++)
            {
                w[i][j] = svd.u.get(i, j);
                v[i][j] = svd.v.get(i, j);
            }
        }

        // With r = W·Σ·Vᵀ, U = W·Vᵀ and P = V·Σ·Vᵀ, so U·P = W·Σ·Vᵀ = r; the sums compute entry
        // (i,j) of each, and the results are written back column by column.
        for (int i = 0; i < 3; i++)
        {
            for (int j = 0; j < 3; j++)
            {
                double u = 0;
                double p = 0;

                for (int k = 0; k < 3; k++)
                {
                    u += w[i][k] * v[j][k];
                    p += v[i][k] * svd.w[k] * v[j][k];
                }

                rU[j * 3 + i] = (float) u;
                rP[j * 3 + i] = (float) p;
            }
        }
    }

    /**
     * Interpolation von 3×3-Matrizen: Drehteil der Polarzerlegung per Slerp,
     * symmetrischer Teil linear.
     */
    public static float[] interpoliere3(float[] a, float[] b, float t)
    {
        float[] uA = new float[9];
        float[] pA = new float[9];
        float[] uB = new float[9];
        float[] pB = new float[9];

        polarzerlegung(a, uA, pA);
        polarzerlegung(b, uB, pB);

        // Negating both U and P leaves U·P unchanged (two sign flips) while turning U into a
        // proper rotation that quaternion3 can convert.
        if (RigMatrix3.determinante(uA) < 0F)
        {
            negiere(uA);
            negiere(pA);
        }

        if (RigMatrix3.determinante(uB) < 0F)
        {
            negiere(uB);
            negiere(pB);
        }

        float[] q = RigQuaternion.slerp(RigQuaternion.quaternion3(uA), RigQuaternion.quaternion3(uB), t);
        float[] u = RigQuaternion.quaternionZuMatrix(q);
        float[] p = new float[9];

        for (int i = 0; i < 9; i++)
        {
            p[i] = pA[i] + (pB[i] - pA[i]) * t;
        }

        return RigMatrix3.mul3(u, p);
    }

    /** {@link #interpoliere3} für 4×4: Ort linear, 3×3-Teil per {@link #interpoliere3}. */
    public static float[] interpoliere(float[] a, float[] b, float t)
    {
        // The location is blended linearly; e.g. (0,0,0) and (2,4,0) at t = 0.25 give (0.5,1,0).
        float[] r = RigMathe.vier(interpoliere3(RigMathe.drei(a), RigMathe.drei(b), t));
        float[] oa = RigMathe.ort(a);
        float[] ob = RigMathe.ort(b);

        RigMathe.setzeOrt(r, new float[]{oa[0] + (ob[0] - oa[0]) * t, oa[1] + (ob[1] - oa[1]) * t, oa[2] + (ob[2] - oa[2]) * t});

        return r;
    }

    /* === Mischmodi === */

    /** Mischt zwei 3×3-Matrizen: Drehung per Slerp, Groesse linear. */
    public static float[] mische3(float[] dst, float[] src, float t)
    {
        float[] drot = new float[9];
        float[] dsize = new float[3];
        float[] srot = new float[9];
        float[] ssize = new float[3];

        // vier widens each 3×3 so zerlege can be reused, and the location it returns is ignored.
        // Sizes blend linearly, e.g. 1 and 3 at t = 0.5 give 2, and the result is rotation times a
        // diagonal scale.
        zerlege(RigMathe.vier(dst), drot, dsize);
        zerlege(RigMathe.vier(src), srot, ssize);

        float[] q = RigQuaternion.slerp(RigQuaternion.quaternion3(drot), RigQuaternion.quaternion3(srot), t);
        float[] fsize = {dsize[0] + (ssize[0] - dsize[0]) * t, dsize[1] + (ssize[1] - dsize[1]) * t,
            dsize[2] + (ssize[2] - dsize[2]) * t};

        return RigMatrix3.mul3(RigQuaternion.quaternionZuMatrix(q), RigMatrix3.skalenMatrix3(fsize));
    }

    /** Ausgerichtet: Ort von b durch a transformiert, Drehungen verkettet, Groessen multipliziert. */
    public static float[] mulAusgerichtet(float[] a, float[] b)
    {
        float[] rotA = new float[9];
        float[] sizeA = new float[3];
        float[] rotB = new float[9];
        float[] sizeB = new float[3];

        // b's location is mapped through all of a, so a's rotation and size move b's location;
        // rotations multiply as rotA·rotB and sizes axis by axis.
        zerlege(a, rotA, sizeA);

        float[] locB = zerlege(b, rotB, sizeB);

        return zusammen(RigMathe.punkt(a, locB), RigMatrix3.mul3(rotA, rotB), new float[]{sizeA[0] * sizeB[0], sizeA[1] * sizeB[1], sizeA[2] * sizeB[2]});
    }

    /** Getrennt: Orte addieren, Drehungen verketten, Groessen multiplizieren. */
    public static float[] mulGetrennt(float[] a, float[] b)
    {
        float[] rotA = new float[9];
        float[] sizeA = new float[3];
        float[] rotB = new float[9];
        float[] sizeB = new float[3];
        // Locations simply add, so a's rotation does not move b; e.g. (1,0,0) and (0,2,0) give
        // (1,2,0) whatever the rotations.
        float[] locA = zerlege(a, rotA, sizeA);
        float[] locB = zerlege(b, rotB, sizeB);

        return zusammen(new float[]{locA[0] + locB[0], locA[1] + locB[1], locA[2] + locB[2]}, RigMatrix3.mul3(rotA, rotB), new float[]{sizeA[0] * sizeB[0], sizeA[1] * sizeB[1], sizeA[2] * sizeB[2]});
    }

    static void negiere(float[] r)
    {
        for (int i = 0; i < r.length; i++)
        {
            r[i] = -r[i];
        }
    }
}
