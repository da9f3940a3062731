/*
 * Finds the segment around an evaluation time in a list of keys sorted by x and computes the curve
 * value there. suche returns the index of the first key at or after the time and reports through a
 * one-element array whether a key lies within 0.0001 of it. interpoliere returns that key's y on a
 * hit, otherwise evaluates the segment that starts at the previous key by that key's
 * interpolation: constant, linear, cubic Bezier solved through RigKurveKubisch, or any other name
 * handed to RigEasing.
 */
package braridor.bbs_mod.cubic.ik;

import java.util.List;

/** Sucht und interpoliert die Kontrollpunkte einer BezierTriple-Fkurve am Auswertungszeitpunkt. */
final class RigKurveInterpolation
{
    /**
     * Single-precision machine epsilon (2^-23), used to detect a flat Bezier segment.
     */
    private static final float FLT_EPSILON = 1.1920929e-07F;

    private RigKurveInterpolation()
    {}

    /** Binaere Suche des Kontrollpunktindex; {@code haupt[0]} setzt exakte Treffer. */
    static int suche(final List<RigKurve.Punkt> punkte, final float frame, final boolean[] haupt)
    {
        int start = 0;
        int end = 0;
        int loop = 1;
        float SUB_FRAME_EPSILON = 0.0001F;
        int n = punkte.size();

        // haupt is an output parameter; resetting it keeps a true from an earlier call from
        // leaking into this one.
        haupt[0] = false;

        if (Math.abs(punkte.get(0).x - frame) < SUB_FRAME_EPSILON)
        {
            haupt[0] = true;
            return 0;
        }
        else if (frame < punkte.get(0).x)
        {
            // Before the first key the result is index 0 with haupt false.
            return 0;
        }

        if (Math.abs(punkte.get(n - 1).x - frame) < SUB_FRAME_EPSILON)
        {
            haupt[0] = true;
            return n - 1;
        }
        else if (frame > punkte.get(n - 1).x)
        {
            // After the last key the result is n, one past the end; interpoliere clamps it.
            return n;
        }

        end = n;

        // Searches for the first key with x >= frame, capped at 1000 steps; e.g. x = 0,1,2,3 and
        // frame 1.5: mid 2 sets end 2, mid 1 sets start 2, result 2.
        while ((loop <= 1000) && (start != end))
        {
            int mid = start + ((end - start) / 2);
            float x = punkte.get(mid).x;

            if (Math.abs(x - frame) < SUB_FRAME_EPSILON)
            {
                haupt[0] = true;
                return mid;
            }
            else if (x < frame)
            {
                start = mid + 1;
            }
            else
            {
                end = mid;
            }

            loop += 1;
        }

        return start;
    }

    /** Wertet alle Spline-Arten (BEZIER, LINEAR, CONSTANT, Easing) an der effektiven Zeit aus. */
    static float interpoliere(final List<RigKurve.Punkt> punkte, final float evaltime)
    {
        final boolean[] exakt = new boolean[1];
        int a = suche(punkte, evaltime, exakt);

        // The clamp keeps the index n returned after the last key inside the list.
        RigKurve.Punkt bezt = punkte.get(Math.min(a, punkte.size() - 1));

        if (exakt[0])
        {
            return bezt.y;
        }

        // Index 0 has no predecessor, so the key serves as both ends of the segment.
        RigKurve.Punkt prev = (a > 0) ? punkte.get(a - 1) : bezt;

        if (Math.abs(bezt.x - evaltime) < 0.00000001F)
        {
            return bezt.y;
        }
        else if (evaltime < prev.x || bezt.x < evaltime)
        {
            // A time outside [prev.x, bezt.x] yields 0; RigKurve only calls this strictly between
            // its first and last key.
            return 0;
        }

        float begin = prev.y;
        float change = bezt.y - prev.y;
        float duration = bezt.x - prev.x;
        float time = evaltime - prev.x;

        // A segment's interpolation is taken from its left key; zero duration would divide by
        // zero, so the left value is held.
        if ("CONSTANT".equals(prev.interp) || duration == 0F)
        {
            return prev.y;
        }

        switch (prev.interp)
        {
            case "BEZIER":
            {
                float[] v1 = new float[] {prev.x, prev.y};
                float[] v2 = new float[] {prev.hrx, prev.hry};
                float[] v3 = new float[] {bezt.hlx, bezt.hly};
                float[] v4 = new float[] {bezt.x, bezt.y};
                float h1x = v1[0] - v2[0];
                float h1y = v1[1] - v2[1];
                float h2x = v4[0] - v3[0];
                float h2y = v4[1] - v3[1];
                float len = v4[0] - v1[0];
                float len1 = Math.abs(h1x);
                float len2 = Math.abs(h2x);

                // All four y values equal within epsilon means a flat segment, returned without
                // solving.
                if (Math.abs(v1[1] - v4[1]) < FLT_EPSILON && Math.abs(v2[1] - v3[1]) < FLT_EPSILON && Math.abs(v3[1] - v4[1]) < FLT_EPSILON)
                {
                    return v1[1];
                }

                /* Handles auf die Segmentlaenge kuerzen, damit die x-Kurve monoton bleibt */
                if ((len1 + len2) != 0F)
                {
                    // E.g. a key at x 0 with its right handle at x 3 in a segment of length 2: fac
                    // = 2/3, the handle moves to x 2 and its y offset shrinks by the same factor.
                    if (len1 > len)
                    {
                        float fac = len / len1;
                        v2[0] = v1[0] - fac * h1x;
                        v2[1] = v1[1] - fac * h1y;
                    }

                    if (len2 > len)
                    {
                        float fac = len / len2;
                        v3[0] = v4[0] - fac * h2x;
                        v3[1] = v4[1] - fac * h2y;
                    }
                }

                double[] roots = new double[3];
                // Solves the x polynomial for the curve parameter t at which x equals evaltime,
                // then evaluates y at the first root found.
                int nRoot = RigKurveKubisch.nullstellen(evaltime, v1[0], v2[0], v3[0], v4[0], roots);

                if (nRoot == 0)
                {
                    // No root within [0, 1] gives 0.
                    return 0;
                }

                return (float) RigKurveKubisch.bezierWert(v1[1], v2[1], v3[1], v4[1], roots[0]);
            }
            case "LINEAR":
            {
                // E.g. prev (0,1), key (4,5), time 1: 4 * 1 / 4 + 1 = 2.
                return change * time / duration + begin;
            }
            default:
            {
                // Any other interpolation name is passed with its easing and parameters as (time,
                // begin, change, duration).
                return RigEasing.wert(prev.interp, prev.easing, time, begin, change, duration, prev.back, prev.amplitude, prev.period);
            }
        }
    }

}
