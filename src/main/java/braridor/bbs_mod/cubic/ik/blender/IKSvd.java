/*
 * Computes a singular value decomposition of a, entirely in the constructor. It copies the columns
 * of a and rotates pairs of them until all are mutually orthogonal, applying the same rotations to
 * an identity matrix to accumulate v. The final column lengths are the singular values. Columns
 * are then ordered by descending length and normalized into u. A column whose length falls below
 * the cutoff gets a replacement from ergaenze, built by Gram-Schmidt against the columns already
 * placed.
 */
package braridor.bbs_mod.cubic.ik.blender;

/**
 * Singulaerwertzerlegung a = u · diag(w) · vᵀ einer m x n Matrix (einseitiges Jacobi-Verfahren).
 * u ist m x n, v ist n x n und orthonormal, w ist absteigend sortiert und nicht negativ. Spalten
 * von u zu Singulaerwerten 0 werden, soweit der Raum reicht, orthonormal ergaenzt.
 */
public final class IKSvd
{
    public final IKMatN u;
    public final IKMatN v;
    public final double[] w;

    public IKSvd(IKMatN a)
    {
        int m = a.zeilen;
        int n = a.spalten;
        // Columns are held as rows, so uc[j] is column j of a and a pair rotation works on two
        // whole arrays; vc starts as the identity, and a times column j of vc stays equal to uc[j]
        // after every rotation.
        double[][] uc = new double[n][m];
        double[][] vc = new double[n][n];

        for (int j = 0; j < n; j++)
        {
            for (int i = 0; i < m; i++)
            {
                uc[j][i] = a.get(i, j);
            }

            vc[j][j] = 1D;
        }

        /* Spaltenpaare so lange drehen, bis alle Spalten zueinander orthogonal sind */
        for (int sweep = 0; sweep < 60; sweep++)
        {
            // At most 60 sweeps; gedreht records whether any pair was rotated, and a sweep that
            // rotates none ends the loop early.
            boolean gedreht = false;

            for (int p = 0; p < n - 1; p++)
            {
                for (int q = p + 1; q < n; q++)
                {
                    double alpha = punkt(uc[p], uc[p]);
                    double beta = punkt(uc[q], uc[q]);
                    double gamma = punkt(uc[p], uc[q]);

                    // Skip a pair whose inner product is tiny next to the columns' lengths; with
                    // alpha = 4 and beta = 9 the limit is 6e-15.
                    if (Math.abs(gamma) <= 1e-15 * Math.sqrt(alpha * beta) || gamma == 0D)
                    {
                        continue;
                    }

                    gedreht = true;

                    // t is the smaller root of t² + 2·zeta·t − 1 = 0, the tangent that makes the
                    // rotated pair orthogonal; with alpha = 1, beta = 3 and gamma = 1, zeta = 1
                    // and t = 1/(1+√2) ≈ 0.414.
                    double zeta = (beta - alpha) / (2D * gamma);
                    double t = Math.signum(zeta) / (Math.abs(zeta) + Math.sqrt(1D + zeta * zeta));

                    // For equal lengths zeta is 0, and signum would give t = 0 (no turn), so a 45°
                    // turn is used instead.
                    if (zeta == 0D)
                    {
                        t = 1D;
                    }

                    // Cosine and sine of the angle whose tangent is t, so c² + s² = 1.
                    double c = 1D / Math.sqrt(1D + t * t);
                    double s = c * t;

                    drehe(uc[p], uc[q], c, s);
                    // The same rotation on vc keeps a·v equal to the rotated columns.
                    drehe(vc[p], vc[q], c, s);
                }
            }

            if (!gedreht)
            {
                break;
            }
        }

        /* Nach Singulaerwert absteigend sortieren */
        Integer[] folge = new Integer[n];
        // Sorting indices instead of arrays keeps each uc column paired with its vc column.
        double[] norm = new double[n];

        for (int j = 0; j < n; j++)
        {
            folge[j] = j;
            norm[j] = Math.sqrt(punkt(uc[j], uc[j]));
        }

        java.util.Arrays.sort(folge, (x, y) -> Double.compare(norm[y], norm[x]));

        this.u = new IKMatN(m, n);
        this.v = new IKMatN(n, n);
        this.w = new double[n];

        // Relative cutoff: with a largest length of 2.0, lengths up to 2e-12 count as zero; the n
        // == 0 check avoids reading folge[0].
        double grenze = (n == 0 ? 0D : norm[folge[0]]) * 1e-12;
        double[][] spalten = new double[n][];

        for (int k = 0; k < n; k++)
        {
            int j = folge[k];
            double[] spalte = new double[m];

            this.w[k] = norm[j] > grenze && norm[j] > 0D ? norm[j] : 0D;

            if (this.w[k] > 0D)
            {
                for (int i = 0; i < m; i++)
                {
                    // A column divided by its own length becomes a unit column of u.
                    spalte[i] = uc[j][i] / norm[j];
                }
            }
            else
            {
                // Zero values sort last, so all nonzero columns are already in spalten when a
                // replacement is built.
                spalte = ergaenze(spalten, k, m);
            }

            spalten[k] = spalte;

            for (int i = 0; i < m; i++)
            {
                this.u.set(i, k, spalte[i]);
            }

            for (int i = 0; i < n; i++)
            {
                // Column k of v is the accumulated rotation of the same original index j as column
                // k of u.
                this.v.set(i, k, vc[j][i]);
            }
        }
    }

    /** Ein Einheitsvektor senkrecht zu den ersten k Spalten, oder null, wenn es keinen gibt. */
    private static double[] ergaenze(double[][] spalten, int k, int m)
    {
        // Tries each standard basis vector in turn and subtracts its projections onto the first k
        // columns; the first remainder longer than 1e-6 is normalized and returned, so with m = 3
        // and spalten[0] = (1,0,0), e0 leaves nothing and (0,1,0) is returned.
        for (int e = 0; e < m; e++)
        {
            double[] kandidat = new double[m];

            kandidat[e] = 1D;

            for (int j = 0; j < k; j++)
            {
                double d = punkt(kandidat, spalten[j]);

                for (int i = 0; i < m; i++)
                {
                    kandidat[i] -= d * spalten[j][i];
                }
            }

            double l = Math.sqrt(punkt(kandidat, kandidat));

            if (l > 1e-6)
            {
                for (int i = 0; i < m; i++)
                {
                    kandidat[i] /= l;
                }

                return kandidat;
            }
        }

        // With no direction left (k ≥ m), the column stays all zeros.
        return new double[m];
    }

    private static double punkt(double[] a, double[] b)
    {
        double s = 0D;

        for (int i = 0; i < a.length; i++)
        {
            s += a[i] * b[i];
        }

        return s;
    }

    /**
     * Plane rotation of two arrays in place; both old values are read before either is written.
     */
    private static void drehe(double[] a, double[] b, double c, double s)
    {
        for (int i = 0; i < a.length; i++)
        {
            double x = a[i];
            double y = b[i];

            a[i] = c * x - s * y;
            b[i] = s * x + c * y;
        }
    }
}
