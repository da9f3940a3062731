/*
 * Solves the cubic Bezier x polynomial for the curve parameter and evaluates the matching y
 * polynomial. nullstellen expands the four control x values into power-basis coefficients minus
 * the target x and passes them to loeseKubisch, which solves in closed form, falls back to the
 * quadratic, linear or constant case when leading coefficients are zero, and keeps only roots
 * within about [0, 1], packed at the front of the output array. bezierWert uses the same expansion
 * for y.
 */
package braridor.bbs_mod.cubic.ik;

/** Kubische Hilfsfunktionen fuer die Bezier-Auswertung der Kontrollpunkte. */
final class RigKurveKubisch
{
    private RigKurveKubisch()
    {}

    /** Parameter {@code t} in [0, 1], an denen die x-Bezierkurve den Wert {@code x} annimmt. */
    static int nullstellen(final float x, final float q0, final float q1, final float q2, final float q3, final double[] out)
    {
        // Bernstein to power basis: B(t) = q0 + 3(q1-q0)t + 3(q0-2q1+q2)t^2 + (q3-q0+3(q1-q2))t^3;
        // subtracting x from the constant term puts the roots where B(t) = x.
        final double a = q0 - x;
        final double b = 3D * (q1 - q0);
        final double c = 3D * (q0 - 2D * q1 + q2);
        final double d = q3 - q0 + 3D * (q1 - q2);

        return loeseKubisch(a, b, c, d, out);
    }

    /** Loest c0 + c1*t + c2*t^2 + c3*t^3 = 0 nach Cardano; liefert die Anzahl der Loesungen in [0, 1]. */
    static int loeseKubisch(double c0, double c1, double c2, double c3, final double[] o)
    {
        // Roots count when they lie in [-1e-10, 1.000001], a tolerance that keeps roots at the
        // segment ends despite rounding.
        final double SMALL = -0.0000000001D;
        final double INF = 1.000001D;
        double a;
        double b;
        double c;
        double p;
        double q;
        double D;
        double t;
        // nr counts accepted roots and is also the next free slot in o, so o needs room for three.
        int nr = 0;

        if (c3 != 0)
        {
            a = c2 / c3;
            b = c1 / c3;
            c = c0 / c3;

            // After dividing by c3 the cubic is t^3 + 3a t^2 + b t + c; substituting t = y - a
            // gives y^3 + 3p y + 2q, and D = q^2 + p^3 decides how many real roots exist.
            a /= 3D;
            p = b / 3D - a * a;
            q = (2D * a * a * a - a * b + c) / 2D;
            D = q * q + p * p * p;

            // D > 0: one real root by Cardano's formula.
            if (D > 0D)
            {
                D = Math.sqrt(D);
                o[0] = Math.cbrt(-q + D) + Math.cbrt(-q - D) - a;

                if (o[0] >= SMALL && o[0] <= INF)
                {
                    return 1;
                }

                return 0;
            }
            else if (D == 0D)
            {
                // D = 0: with u = cbrt(-q) the roots are 2u - a and the double root -u - a.
                D = Math.cbrt(-q);
                o[0] = 2 * D - a;

                if (o[0] >= SMALL && o[0] <= INF)
                {
                    nr++;
                }

                // The second root overwrites o[0] when the first was rejected, so accepted roots
                // stay at the front.
                o[nr] = -D - a;

                if (o[nr] >= SMALL && o[nr] <= INF)
                {
                    return nr + 1;
                }

                return nr;
            }
            else
            {
                // D < 0: three real roots in trigonometric form; p and q are reused for cos(phi/3)
                // and sqrt(3 - 3cos^2) = sqrt(3) * sin(phi/3).
                D = Math.acos(-q / Math.sqrt(-(p * p * p)));
                t = Math.sqrt(-p);
                p = Math.cos(D / 3D);
                q = Math.sqrt(3D - 3D * p * p);
                o[0] = 2D * t * p - a;

                if (o[0] >= SMALL && o[0] <= INF)
                {
                    nr++;
                }

                o[nr] = -t * (p + q) - a;

                if (o[nr] >= SMALL && o[nr] <= INF)
                {
                    nr++;
                }

                o[nr] = -t * (p - q) - a;

                if (o[nr] >= SMALL && o[nr] <= INF)
                {
                    return nr + 1;
                }

                return nr;
            }
        }

        // c3 = 0: the equation is quadratic in c2, c1, c0.
        a = c2;
        b = c1;
        c = c0;

        if (a != 0D)
        {
            p = b * b - 4D * a * c;

            if (p > 0D)
            {
                p = Math.sqrt(p);
                // Two real roots, each kept only when in range.
                o[0] = (-b - p) / (2D * a);

                if (o[0] >= SMALL && o[0] <= INF)
                {
                    nr++;
                }

                o[nr] = (-b + p) / (2D * a);

                if (o[nr] >= SMALL && o[nr] <= INF)
                {
                    return nr + 1;
                }
            }
            else if (p == 0D)
            {
                o[0] = -b / (2D * a);

                if (o[0] >= SMALL && o[0] <= INF)
                {
                    nr++;
                }
            }

            return nr;
        }

        // Linear case with the single root -c/b.
        if (b != 0D)
        {
            o[0] = -c / b;

            if (o[0] >= SMALL && o[0] <= INF)
            {
                nr++;
            }

            return nr;
        }

        // All coefficients zero means every t solves it, reported as the single root 0; a nonzero
        // constant alone has no root.
        if (c == 0D)
        {
            o[0] = 0D;
            nr++;
        }

        return nr;
    }

    /**
     * Same power-basis expansion as nullstellen applied to y values at t; e.g. f = 0, 0, 1, 1 at t
     * = 0.5 gives 0.75 - 0.25 = 0.5.
     */
    static double bezierWert(final float f1, final float f2, final float f3, final float f4, final double t)
    {
        final double a = f1;
        final double b = 3D * (f2 - f1);
        final double c = 3D * (f1 - 2D * f2 + f3);
        final double d = f4 - f1 + 3D * (f2 - f3);

        return a + t * b + t * t * c + t * t * t * d;
    }
}
