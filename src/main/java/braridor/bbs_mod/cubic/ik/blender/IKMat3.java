/*
 * Dense 3x3 double matrix for the IK solver, with products, transpose, and conversion between
 * rotation vectors and rotation matrices; drehung builds a matrix from a rotation vector and
 * drehvektor turns a matrix back into one.
 */
package braridor.bbs_mod.cubic.ik.blender;

import java.util.Locale;

/**
 * 3x3-Matrix (double, m[zeile][spalte]) des IK-Loesers.
 */
public final class IKMat3
{
    /**
     * Row-major storage: m[row][column], so spalte(c) reads down one column.
     */
    private final double[][] m = new double[3][3];

    private IKMat3()
    {}

    /**
     * Copies each row array, so the new matrix shares no storage with quelle.
     */
    public IKMat3(IKMat3 quelle)
    {
        for (int r = 0; r < 3; r++)
        {
            System.arraycopy(quelle.m[r], 0, this.m[r], 0, 3);
        }
    }

    public static IKMat3 identitaet()
    {
        return von(1, 0, 0, 0, 1, 0, 0, 0, 1);
    }

    /** Werte zeilenweise. */
    public static IKMat3 von(double a00, double a01, double a02, double a10, double a11, double a12, double a20, double a21, double a22)
    {
        IKMat3 r = new IKMat3();

        r.m[0][0] = a00;
        r.m[0][1] = a01;
        r.m[0][2] = a02;
        r.m[1][0] = a10;
        r.m[1][1] = a11;
        r.m[1][2] = a12;
        r.m[2][0] = a20;
        r.m[2][1] = a21;
        r.m[2][2] = a22;

        return r;
    }

    /** Drehung um den Vektor w, Winkel = |w| (Rodrigues). */
    static IKMat3 drehung(IKVec3 w)
    {
        double winkel = w.laenge();

        // Below 1e-12 the unit axis w/|w| can't be formed, so the identity is returned.
        if (winkel < 1e-12)
        {
            return identitaet();
        }

        IKVec3 a = w.mal(1D / winkel);
        double c = Math.cos(winkel);
        double s = Math.sin(winkel);
        double t = 1D - c;

        // Rodrigues form c·I + s·[a]x + t·a·aᵀ; for w = (0, 0, pi/2) it gives the 90 degree turn
        // about Z with m[1][0] = 1 and m[0][1] = -1.
        return von(
            t * a.x * a.x + c, t * a.x * a.y - s * a.z, t * a.x * a.z + s * a.y,
            t * a.x * a.y + s * a.z, t * a.y * a.y + c, t * a.y * a.z - s * a.x,
            t * a.x * a.z - s * a.y, t * a.y * a.z + s * a.x, t * a.z * a.z + c
        );
    }

    public double get(int zeile, int spalte)
    {
        return this.m[zeile][spalte];
    }

    IKVec3 spalte(int c)
    {
        return new IKVec3(this.m[0][c], this.m[1][c], this.m[2][c]);
    }

    /** this · rhs */
    public IKMat3 mal(IKMat3 rhs)
    {
        IKMat3 r = new IKMat3();

        for (int i = 0; i < 3; i++)
        {
            for (int j = 0; j < 3; j++)
            {
                r.m[i][j] = this.m[i][0] * rhs.m[0][j] + this.m[i][1] * rhs.m[1][j] + this.m[i][2] * rhs.m[2][j];
            }
        }

        return r;
    }

    /** M · v */
    public IKVec3 mal(IKVec3 v)
    {
        return new IKVec3(
            this.m[0][0] * v.x + this.m[0][1] * v.y + this.m[0][2] * v.z,
            this.m[1][0] * v.x + this.m[1][1] * v.y + this.m[1][2] * v.z,
            this.m[2][0] * v.x + this.m[2][1] * v.y + this.m[2][2] * v.z
        );
    }

    IKMat3 transponiert()
    {
        return von(this.m[0][0], this.m[1][0], this.m[2][0], this.m[0][1], this.m[1][1], this.m[2][1], this.m[0][2], this.m[1][2], this.m[2][2]);
    }

    /**
     * Drehvektor (Achse mal Winkel) einer Drehmatrix, die Umkehrung von {@link #drehung}.
     */
    IKVec3 drehvektor()
    {
        // The trace equals 1 + 2·cos(angle); the clamp stops rounding just outside [-1, 1] from
        // giving NaN in acos.
        double c = Math.max(-1D, Math.min(1D, (this.m[0][0] + this.m[1][1] + this.m[2][2] - 1D) / 2D));
        double winkel = Math.acos(c);
        // The antisymmetric part equals 2·sin(angle)·axis. Example: 90 degrees about Z gives trace
        // 1, angle pi/2, s = (0, 0, 2), result (0, 0, pi/2).
        IKVec3 s = new IKVec3(this.m[2][1] - this.m[1][2], this.m[0][2] - this.m[2][0], this.m[1][0] - this.m[0][1]);

        if (winkel < 1e-9)
        {
            // For a tiny angle sin(angle) ≈ angle, so half of s is already the rotation vector.
            return s.mal(0.5);
        }

        if (Math.PI - winkel > 1e-6)
        {
            return s.mal(winkel / (2D * Math.sin(winkel)));
        }

        /* Nahe 180 Grad: M = 2·a·aᵀ - I, die Achse kommt aus der groessten Diagonale */
        int k = this.m[0][0] >= this.m[1][1] && this.m[0][0] >= this.m[2][2] ? 0 : (this.m[1][1] >= this.m[2][2] ? 1 : 2);
        IKVec3 a = new IKVec3();
        double ak = Math.sqrt(Math.max(1e-12, (this.m[k][k] + 1D) / 2D));

        for (int i = 0; i < 3; i++)
        {
            // Off the diagonal m_ik + m_ki = 4·a_i·a_k, so dividing by 4·a_k leaves a_i.
            a.set(i, i == k ? ak : (this.m[i][k] + this.m[k][i]) / (4D * ak));
        }

        // The diagonal fixes the axis only up to sign; the small remaining s picks the sign that
        // matches the rotation.
        if (a.punkt(s) < 0D)
        {
            a = a.mal(-1D);
        }

        return a.einheit().mal(winkel);
    }

    @Override
    public String toString()
    {
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale.
        return String.format(Locale.ROOT, "[%.6f %.6f %.6f; %.6f %.6f %.6f; %.6f %.6f %.6f]",
            this.m[0][0], this.m[0][1], this.m[0][2], this.m[1][0], this.m[1][1], this.m[1][2], this.m[2][0], this.m[2][1], this.m[2][2]);
    }
}
