/*
 * Builds B-Bone segment matrices from a cubic Bezier running along local Y from the origin to the
 * bone length. spline takes the length and handles, spreads the segment parameters by arc length
 * and by exponentially graded segment scales, and hands each point to splineMatrix for
 * orientation, roll and X/Z scale. With forDeform it returns segments + 1 boundary matrices, and
 * without it one matrix per segment placed at the segment's start. easeAchse corrects the end axes
 * when the first derivative is small compared with the second. spline clamps p.segments,
 * p.scaleIn[1] and p.scaleOut[1] in place.
 */
package braridor.bbs_mod.cubic.ik;

/** Knochen-Mittelachse aus der BBone-Bezier und die BBone-Spline-Schleife. */
public final class RigBBoneSpline
{
    private RigBBoneSpline() {}

    /* ============================================================
     * BBone-Splines
     * ============================================================ */

    static float[] splineMatrix(RigBBoneParam.Param p, float[] scaleInv, float[] scaleMat,
                                float[] pos, float[] axis, float roll, float scalex, float scalez)
    {
        // The rotation comes from axis and roll and is widened to 4x4 before the position is set.
        float[] result = RigMathe.vier(RigAchse.richtungRollZuMatrix(axis, roll));
        RigMathe.setzeOrt(result, pos);

        if (p.doScale)
        {
            // When scaling is on, the matrix is conjugated by the scale: scaleInv · result ·
            // scaleMat.
            result = RigMathe.mul(RigMathe.mul(scaleInv, result), scaleMat);
        }

        /* X- und Z-Achse der Matrix skalieren. */
        for (int k = 0; k < 3; k++)
        {
            // Elements 4–6 are not touched, so segment spacing along the curve depends only on the
            // Bezier.
            result[k] *= scalex;
            result[8 + k] *= scalez;
        }

        return result;
    }

    /** Korrektur der Anfangs-/Endknochen-Rotation bei niedriger Bezier-Krümmung. */
    static float[] easeAchse(float[] dd1, float[] dd2)
    {
        // The threshold is 0.1. If |dd1|² = 0.0025 and |dd2|² = 1, then d = 0.0025 < 0.01, f = 0.1
        // − 0.05 = 0.05, and the axis becomes dd1 + 0.05·dd2.
        final float HALBE_LAUFZEIT = 0.1f;

        float[] median = dd1.clone();

        float dn = RigVektor.punktprodukt(dd2, dd2);

        // With a zero second derivative, an unchanged copy of dd1 is returned.
        if (dn == 0.0f)
        {
            return median;
        }

        float da = RigVektor.punktprodukt(dd1, dd1);
        float d = da / dn;

        if (d < (HALBE_LAUFZEIT * HALBE_LAUFZEIT))
        {
            /* Achse in Richtung der zweiten Ableitung verschieben. */
            float f = HALBE_LAUFZEIT - (float) Math.sqrt(d);

            for (int i = 0; i < 3; i++)
            {
                median[i] += dd2[i] * f;
            }
        }

        return median;
    }

    static float[][] spline(RigBBoneParam.Param p, boolean forDeform)
    {
        /* Skalierungsmatrix und Inverse */
        float[] scaleMat = RigMatrix3.skalenMatrix4(p.scale);
        float[] scaleInv = RigMathe.invertiert(scaleMat);

        /* Länge auswerten */
        float length = p.length;

        // Only the Y scale stretches the length, since the curve runs along Y.
        if (p.doScale)
        {
            length *= p.scale[1];
        }

        /* Griffweite auswerten */
        float[] h1 = new float[3];
        float[] h2 = new float[3];
        float[] rolls = RigBBoneGriffweite.griffeBerechnen(p, h1, h2);

        // The clamp is written back into p, so callers see the limited count, and it comes before
        // any array is sized.
        p.segments = Math.min(p.segments, RigBBone.MAX_SUBDIV);

        /* Kontrollpunkte für die Bezier-Kurve vorbereiten */
        float[][] control = new float[4][];
        // The handles are offsets: control[1] is h1 measured from the start, and control[2] is h2
        // measured from the end at (0, length, 0).
        control[3] = new float[]{0.0f, length, 0.0f};
        control[2] = RigVektor.summe(control[3], h2);
        control[1] = h1.clone();
        control[0] = new float[3];

        /* Skalierung in/aus exponentiell statt linear über die Segmente verteilen. */
        p.scaleIn[1] = Math.max(p.scaleIn[1], 0.0001f);
        p.scaleOut[1] = Math.max(p.scaleOut[1], 0.0001f);

        float logIn = (float) Math.log(p.scaleIn[1]);
        float logOut = (float) Math.log(p.scaleOut[1]);
        float[] segmentScales = new float[p.segments];

        for (int i = 0; i < p.segments; i++)
        {
            // With a single segment fac is 0, so that segment takes scaleIn alone.
            float fac = p.segments > 1 ? (float) i / (float) (p.segments - 1) : 0.0f;

            segmentScales[i] = (float) Math.exp(logIn + (logOut - logIn) * fac);
        }

        /* Gleichmäßige Aufteilung durchführen */
        float[] splineStep = RigBezier.gleichmaessig(control, 32, p.segments, segmentScales);
        float[] cur = new float[3];
        float[] prev = new float[3];
        float[] dd = new float[3];

        float[][] result;

        if (forDeform)
        {
            /* Segmente + 1 Grenzmatrizen */
            result = new float[p.segments + 1][];
            // d holds the first differences of the control points and dd2 the second differences,
            // which easeAchse needs at both ends.
            float[][] d = new float[3][];
            float[][] dd2 = new float[2][];

            /* Erst Geschwindigkeit, dann Beschleunigung */
            for (int i = 0; i < 3; i++)
            {
                d[i] = RigVektor.differenz(control[i + 1], control[i]);
            }

            for (int i = 0; i < 2; i++)
            {
                dd2[i] = RigVektor.differenz(d[i + 1], d[i]);
            }

            /* Erste Grenze mit korrigierter Achse */
            result[0] = splineMatrix(p, scaleInv, scaleMat, control[0], easeAchse(d[0], dd2[0]), rolls[0], p.scaleIn[0], p.scaleIn[2]);

            /* Restliche Segmente */
            for (int a = 1; a < p.segments; a++)
            {
                // Interior boundaries interpolate roll and X/Z scale linearly in a/segments. With
                // 4 segments, a = 2 gives fac 0.5.
                RigBezier.bezierPunkt(control, splineStep[a], cur, dd);

                float fac = (float) a / (float) p.segments;
                float roll = rolls[0] + (rolls[1] - rolls[0]) * fac;
                float scalex = p.scaleIn[0] + (p.scaleOut[0] - p.scaleIn[0]) * fac;
                float scalez = p.scaleIn[2] + (p.scaleOut[2] - p.scaleIn[2]) * fac;

                result[a] = splineMatrix(p, scaleInv, scaleMat, cur.clone(), dd.clone(), roll, scalex, scalez);
            }

            /* Letztes Segment */
            float[] dd2n = RigVektor.mal(dd2[1], -1.0f);

            // The end boundary mirrors the start, using the last first difference and the negated
            // last second difference.
            result[p.segments] = splineMatrix(p, scaleInv, scaleMat, control[3], easeAchse(d[2], dd2n), rolls[1], p.scaleOut[0], p.scaleOut[2]);
        }
        else
        {
            /* Segmentmatrizen jeweils ab dem vorigen Punkt */
            result = new float[p.segments][];

            // prev starts at the origin (control[0]). Each matrix sits at the previous point with
            // its axis pointing to the next point.
            for (int a = 0; a < p.segments; a++)
            {
                RigBezier.bezierPunkt(control, splineStep[a + 1], cur, dd);

                float[] axis = RigVektor.differenz(cur, prev);    /* Achse aus prev nach cur */
                // The factor is taken at the segment midpoint. With 4 segments, segment 0 uses
                // 0.125.
                float fac = ((float) a + 0.5f) / (float) p.segments;
                float roll = rolls[0] + (rolls[1] - rolls[0]) * fac;
                float scalex = p.scaleIn[0] + (p.scaleOut[0] - p.scaleIn[0]) * fac;
                float scalez = p.scaleIn[2] + (p.scaleOut[2] - p.scaleIn[2]) * fac;

                result[a] = splineMatrix(p, scaleInv, scaleMat, prev.clone(), axis, roll, scalex, scalez);

                // cur is cloned because bezierPunkt overwrites cur on the next pass.
                prev = cur.clone();
            }
        }

        return result;
    }
}
