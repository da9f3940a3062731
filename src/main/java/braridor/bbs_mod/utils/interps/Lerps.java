/*
 * Blends linearly, or with a cubic Hermite curve, from a at x = 0 to b at x = 1; lerp does not
 * clamp x.
 */
package braridor.bbs_mod.utils.interps;

public class Lerps
{
    public static float lerp(float a, float b, float x)
    {
        return a + (b - a) * x;
    }

    public static double lerp(double a, double b, double x)
    {
        return a + (b - a) * x;
    }

    /**
     * Kubischer Verlauf von {@code a} nach {@code b}, dessen Steigungen die Nachbarn bestimmen.
     */
    public static double hermite(double preA, double a, double b, double postB, double x)
    {
        // Each tangent is half the span between the outer neighbours: preA=0, a=0, b=1, postB=1
        // and x=0.5 give m0=m1=0.5 and a result of 0.5.
        double m0 = (b - preA) / 2;
        double m1 = (postB - a) / 2;
        double x2 = x * x;
        double x3 = x2 * x;

        return (2 * x3 - 3 * x2 + 1) * a + (x3 - 2 * x2 + x) * m0 + (-2 * x3 + 3 * x2) * b + (x3 - x2) * m1;
    }
}
