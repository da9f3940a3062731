/*
 * Converts between Euler angle triples in one of six axis orders and 3x3 rotation matrices stored
 * column-major, with index column * 3 + row. zuMatrix builds the matrix. zweiEuler recovers the
 * two equivalent angle sets for a matrix; ausMatrix picks the one with the smaller absolute sum,
 * and ausMatrixNahe picks the one closer to a reference after vertraeglich has wrapped both by
 * full turns. drehen composes a single-axis rotation onto an existing triple by going through
 * matrices and back.
 */
package braridor.bbs_mod.cubic.ik;

/**
 * Umrechnung zwischen Euler-Winkeln beliebiger Achsenreihenfolge und 3x3-Matrizen.
 */
public final class RigEuler
{
    private RigEuler()
    {
    }

    /**
     * One full turn, the step by which vertraeglich shifts angles.
     */
    private static final double PI2 = Math.PI * 2.0;

    /** Reihenfolge gibt a/b/c-Achse [0,1,2] und Vorzeichen [3] an. */
    private static int[] ordnung(String name)
    {
        // Null and any unrecognised string both fall back to XYZ. Entries 0 to 2 are the axis
        // indices used as a, b and c; a nonzero entry 3 negates the angles on the way in and again
        // on the way out. For example, ZYX gives a=2, b=1, c=0 with negation.
        return switch (name == null ? "XYZ" : name)
        {
            case "XZY" -> new int[] {0, 2, 1, 1};
            case "YXZ" -> new int[] {1, 0, 2, 1};
            case "YZX" -> new int[] {1, 2, 0, 0};
            case "ZXY" -> new int[] {2, 0, 1, 0};
            case "ZYX" -> new int[] {2, 1, 0, 1};
            default -> new int[] {0, 1, 2, 0};
        };
    }

    /** 3x3-Matrix (Index Spalte * 3 + Zeile) aus Euler-Winkeln in der gegebenen Reihenfolge. */
    public static float[] zuMatrix(float[] e, String ord)
    {
        int[] o = ordnung(ord);
        int a = o[0];
        int b = o[1];
        int c = o[2];
        // e is indexed by axis, so it must have three entries. ti belongs to axis a, tj to axis b
        // and th to axis c.
        double ti = o[3] != 0 ? -e[a] : e[a];
        double tj = o[3] != 0 ? -e[b] : e[b];
        double th = o[3] != 0 ? -e[c] : e[c];
        double ci = Math.cos(ti);
        double cj = Math.cos(tj);
        double ch = Math.cos(th);
        double si = Math.sin(ti);
        double sj = Math.sin(tj);
        double sh = Math.sin(th);
        double cc = ci * ch;
        double cs = ci * sh;
        double sc = si * ch;
        double ss = si * sh;
        float[] m = new float[9];

        // Rows and columns are permuted through a, b and c, so one set of formulas serves all six
        // orders. For XYZ with all angles zero, every cosine is 1 and every sine is 0, which gives
        // the identity matrix.
        m[a * 3 + a] = (float) (cj * ch);
        m[b * 3 + a] = (float) (sj * sc - cs);
        m[c * 3 + a] = (float) (sj * cc + ss);
        m[a * 3 + b] = (float) (cj * sh);
        m[b * 3 + b] = (float) (sj * ss + cc);
        m[c * 3 + b] = (float) (sj * cs - sc);
        m[a * 3 + c] = (float) -sj;
        m[b * 3 + c] = (float) (cj * si);
        m[c * 3 + c] = (float) (cj * ci);

        return m;
    }

    /**
     * Fills aus1 and aus2, both indexed by axis, with the two angle sets that reproduce m; both
     * arrays need three entries.
     */
    private static void zweiEuler(float[] m, String ord, float[] aus1, float[] aus2)
    {
        int[] o = ordnung(ord);
        int a = o[0];
        int b = o[1];
        int c = o[2];
        // This is |cos| of the middle angle, taken from column a, rows a and b. At or below the
        // threshold the middle angle is near plus or minus 90 degrees and the outer angles cannot
        // be separated, so axis c is set to 0 and axis a carries the whole remaining rotation.
        float cy = (float) Math.hypot(m[a * 3 + a], m[a * 3 + b]);

        if (cy > 3.75e-05F)
        {
            aus1[a] = (float) Math.atan2(m[b * 3 + c], m[c * 3 + c]);
            aus1[b] = (float) Math.atan2(-m[a * 3 + c], cy);
            aus1[c] = (float) Math.atan2(m[a * 3 + b], m[a * 3 + a]);
            // The second solution is the mirrored middle angle with both outer angles shifted by
            // half a turn, which negating every atan2 argument produces.
            aus2[a] = (float) Math.atan2(-m[b * 3 + c], -m[c * 3 + c]);
            aus2[b] = (float) Math.atan2(-m[a * 3 + c], -cy);
            aus2[c] = (float) Math.atan2(-m[a * 3 + b], -m[a * 3 + a]);
        }
        else
        {
            aus1[a] = (float) Math.atan2(-m[c * 3 + b], m[b * 3 + b]);
            aus1[b] = (float) Math.atan2(-m[a * 3 + c], cy);
            aus1[c] = 0.0F;

            // In the degenerate case both outputs are identical.
            System.arraycopy(aus1, 0, aus2, 0, 3);
        }

        // Undoes the negation applied by zuMatrix for the flagged orders.
        if (o[3] != 0)
        {
            for (int i = 0; i < 3; i++)
            {
                aus1[i] = -aus1[i];
                aus2[i] = -aus2[i];
            }
        }
    }

    /** Waehlt jeweils die kleinere der beiden Zerlegungen. */
    public static float[] ausMatrix(float[] m, String ord)
    {
        float[] aus1 = new float[3];
        float[] aus2 = new float[3];

        zweiEuler(m, ord, aus1, aus2);

        // Compares sums of absolute angles; on a tie aus1 is returned.
        return summe(aus1) > summe(aus2) ? aus2 : aus1;
    }

    /** Waehlt die zum Bezug naechste der beiden Zerlegungen, nicht die kleinere. */
    public static float[] ausMatrixNahe(float[] m, float[] bezug, String ord)
    {
        float[] aus1 = new float[3];
        float[] aus2 = new float[3];

        zweiEuler(m, ord, aus1, aus2);

        // Both candidates are wrapped toward the reference first, so that whole-turn offsets do
        // not decide the comparison; ties again go to aus1.
        vertraeglich(aus1, bezug);
        vertraeglich(aus2, bezug);

        return abstand(aus1, bezug) > abstand(aus2, bezug) ? aus2 : aus1;
    }

    /** Verschiebt die Winkel um Vielfache von 2*PI moeglichst nahe an {@code alt}. */
    public static void vertraeglich(float[] eul, float[] alt)
    {
        // d keeps the per-axis difference left after wrapping, for use in the second pass. floor(d
        // / 2PI + 0.5) rounds to the nearest number of turns: eul=7 and alt=0 give d=7,
        // floor(1.614)=1, and eul becomes about 0.717.
        float[] d = new float[3];

        for (int i = 0; i < 3; i++)
        {
            d[i] = eul[i] - alt[i];

            if (d[i] > (float) Math.PI)
            {
                eul[i] -= (float) (Math.floor(d[i] / PI2 + 0.5) * PI2);
                d[i] = eul[i] - alt[i];
            }
            else if (d[i] < -(float) Math.PI)
            {
                eul[i] += (float) (Math.floor(-d[i] / PI2 + 0.5) * PI2);
                d[i] = eul[i] - alt[i];
            }
        }

        int i1 = 0;
        int i2 = 1;
        int i3 = 2;

        // i1, i2 and i3 cycle through (0,1,2), (1,2,0) and (2,0,1). An axis that is still more
        // than PI away while the other two are within PI/2 is moved one more turn toward alt; d is
        // not updated after that move.
        for (int i = 0; i < 3; i++)
        {
            if (Math.abs(d[i1]) > Math.PI && Math.abs(d[i2]) < Math.PI / 2 && Math.abs(d[i3]) < Math.PI / 2)
            {
                eul[i1] += d[i1] > 0 ? (float) -PI2 : (float) PI2;
            }

            i1 = i2;
            i2 = i3;
            i3 = i;
        }
    }

    /** Euler-Matrixmultiplikation mit anschliessender kleinster Zerlegung. */
    public static void drehen(float[] beul, String ord, int achse, float winkel)
    {
        // Only the chosen axis is set, and achse must be 0, 1 or 2.
        float[] e = new float[3];

        e[achse] = winkel;

        float[] m1 = zuMatrix(e, ord);
        float[] m2 = zuMatrix(beul, ord);
        float[] ges = new float[9];

        // ges = m2 * m1 in column-major form, so the new single-axis rotation right-multiplies the
        // current one.
        for (int col = 0; col < 3; col++)
        {
            for (int row = 0; row < 3; row++)
            {
                float s = 0;

                for (int t = 0; t < 3; t++)
                {
                    s += m2[t * 3 + row] * m1[col * 3 + t];
                }

                ges[col * 3 + row] = s;
            }
        }

        // Overwrites beul in place with the smaller decomposition rather than the one nearest the
        // old angles.
        System.arraycopy(ausMatrix(ges, ord), 0, beul, 0, 3);
    }

    private static float summe(float[] e)
    {
        return Math.abs(e[0]) + Math.abs(e[1]) + Math.abs(e[2]);
    }

    /**
     * Sum of absolute per-axis differences.
     */
    private static float abstand(float[] e, float[] b)
    {
        return Math.abs(e[0] - b[0]) + Math.abs(e[1] - b[1]) + Math.abs(e[2] - b[2]);
    }
}
