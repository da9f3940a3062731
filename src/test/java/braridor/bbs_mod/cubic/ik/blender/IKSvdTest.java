/*
 * Decomposes a 3×5 matrix with IKSvd, then checks the reconstruction, the orthonormality of v's
 * columns and the ordering of w.
 */
package braridor.bbs_mod.cubic.ik.blender;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IKSvdTest
{
    /** A wide matrix with a locked (zero) column, as the solver hands it over: u · diag(w) · vᵀ gives it back, w falls, v is orthonormal. */
    @Test
    void zerlegungErgibtDieMatrixWieder()
    {
        double[][] a = {{1, 2, 0, -1, 0.5}, {0, 1, 0, 3, -2}, {4, 0, 0, 1, 1}};
        IKMatN m = new IKMatN(3, 5);

        for (int i = 0; i < 3; i++)
        {
            for (int j = 0; j < 5; j++)
            {
                m.set(i, j, a[i][j]);
            }
        }

        IKSvd svd = new IKSvd(m);

        // For each column j, every entry is rebuilt as a sum over all five k.
        for (int j = 0; j < 5; j++)
        {
            for (int i = 0; i < 3; i++)
            {
                double summe = 0D;

                for (int k = 0; k < 5; k++)
                {
                    // u is read at five column indices although the matrix has three rows.
                    summe += svd.u.get(i, k) * svd.w[k] * svd.v.get(j, k);
                }

                assertEquals(a[i][j], summe, 1e-9);
            }

            for (int l = 0; l < 5; l++)
            {
                double punkt = 0D;

                for (int k = 0; k < 5; k++)
                {
                    // Dot product of columns j and l of v, which must be 1 on the diagonal and 0
                    // elsewhere.
                    punkt += svd.v.get(k, j) * svd.v.get(k, l);
                }

                assertEquals(j == l ? 1D : 0D, punkt, 1e-9);
            }

            // Each singular value is at least 0 and no larger than the one before it.
            assertTrue(svd.w[j] >= 0D && (j == 0 || svd.w[j] <= svd.w[j - 1]));
        }
    }
}
