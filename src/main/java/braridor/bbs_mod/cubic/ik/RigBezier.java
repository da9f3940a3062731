package braridor.bbs_mod.cubic.ik;

/** Vorwärtsdifferenz der Bezier-Kurve, Punktauswertung und gleichmäßige Unterteilung. */
public final class RigBezier
{
    private RigBezier() {}

    /**
     * Vorwärtsdifferenz-Berechnung einer Koordinate einer kubischen Bezier-Kurve.
     *
     * <p>q0 und q3 sind die Endpunkte, q1 und q2 die Griffe. In raus werden it + 1
     * Werte geschrieben, it ist die Anzahl der Unterteilungen.</p>
     */
    public static void vorwaertsDifferenzBezier(float q0, float q1, float q2, float q3, float[] raus, int it)
    {
        float rt0;
        float rt1;
        float rt2;
        float rt3;

        int a;
        float b = it;
        float c = b * b;
        float d = c * it;

        rt0 = q0;                                 /* rt0 = q0 */
        // These are the polynomial coefficients rescaled to step units 1/it.
        rt1 = 3 * (q1 - q0) / b;                  /* rt1 = 3 * (q1 - q0) / it */
        rt2 = 3 * (q0 - 2 * q1 + q2) / c;         /* rt2 = 3 * (q0 - 2 * q1 + q2)/c */
        rt3 = (q3 - q0 + 3 * (q1 - q2)) / d;      /* rt3 = (q3 - q0 + 3 * (q1 - q2))/d */

        // These are the starting forward differences. Each loop pass then advances one step using
        // additions only.
        q0 = rt0;                          /* q0 = rt0 */
        q1 = rt1 + rt2 + rt3;              /* q1 = rt1 + rt2 + rt3*/
        q2 = 2 * rt2 + 6 * rt3;            /* q2 = 2 * rt2 + 6 * rt3 */
        q3 = 6 * rt3;                      /* q3 = 6 * rt3 */

        // raus needs at least it + 1 slots. Linear input 0, 1, 2, 3 with it = 3 gives rt2 = rt3 =
        // 0 and outputs 0, 1, 2, 3.
        for (a = 0; a <= it; a++)
        {
            raus[a] = q0;                       /* Ergebnis abspeichern */
            q0 += q1;
            q1 += q2;
            q2 += q3;
        }
    }

    /**
     * Punkt und Tangente der kubischen BBone-Bezier bei t nach de Casteljau,
     * ohne Matrixaufbau.
     */
    static void bezierPunkt(float[][] control, float t, float[] pos, float[] tangent)
    {
        float[][] l1 = new float[3][];
        float[][] l2 = new float[2][];

        for (int i = 0; i < 3; i++)
        {
            l1[i] = RigVektor.mischeV(control[i], control[i + 1], t);
        }
        for (int i = 0; i < 2; i++)
        {
            l2[i] = RigVektor.mischeV(l1[i], l1[i + 1], t);
        }

        // The tangent is l2[1] - l2[0], one third of the true derivative. Only its direction is
        // used by spline.
        float[] tan = RigVektor.differenz(l2[1], l2[0]);

        System.arraycopy(tan, 0, tangent, 0, 3);

        for (int i = 0; i < 3; i++)
        {
            // This equals mixing l2[0] and l2[1] by t.
            pos[i] = l2[0][i] + tan[i] * t;
        }
    }

    /**
     * Verteilt die Kurvenparameter nach Bogenlänge und Segmentskalen.
     * Liefert finalSegments + 1 Parameterwerte in [0,1].
     */
    static float[] gleichmaessig(float[][] control, int tempSegments, int finalSegments, float[] segmentScales)
    {
        float[][] coords = new float[tempSegments + 1][3];
        float[] tmp = new float[tempSegments + 1];

        for (int i = 0; i < 3; i++)
        {
            vorwaertsDifferenzBezier(control[0][i], control[1][i], control[2][i], control[3][i], tmp, tempSegments);

            for (int k = 0; k <= tempSegments; k++)
            {
                coords[k][i] = tmp[k];
            }
        }

        float[] pdist = new float[tempSegments + 1];

        for (int i = 0; i < tempSegments; i++)
        {
            // pdist[k] is the polyline length up to fine point k, with pdist[0] = 0.
            pdist[i + 1] = pdist[i] + RigVektor.laenge(RigVektor.differenz(coords[i], coords[i + 1]));
        }

        float distStep = pdist[tempSegments];
        float dist = 0.0f;
        float sum = 0.0f;

        for (int i = 0; i < finalSegments; i++)
        {
            sum += segmentScales[i];
        }

        // distStep is the length per unit of segment scale. The shown callers pass only positive
        // scales, so sum is never 0.
        distStep /= sum ;

        float[] tPoints = new float[finalSegments + 1];
        int nr = 1;

        for (int i = 1; i <= finalSegments; i++)
        {
            dist += segmentScales[i - 1] * distStep;

            // nr is not reset because dist only grows. It never exceeds tempSegments.
            for (; nr < tempSegments; nr++)
            {
                if (dist < pdist[nr])
                {
                    break;
                }
            }

            // Example with tempSegments = 32: pdist[4] = 2, pdist[5] = 3 and dist = 2.5 give fac
            // 0.5 and t = 4.5 / 32 = 0.140625.
            float fac = (pdist[nr] - dist) / (pdist[nr] - pdist[nr - 1]);

            tPoints[i] = ((float) nr - fac) / (float) tempSegments;
        }

        // The last value is forced to 1 to absorb rounding. tPoints[0] stays 0.
        tPoints[finalSegments] = 1.0f;

        return tPoints;
    }
}
