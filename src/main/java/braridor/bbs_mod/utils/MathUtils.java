/*
 * Small numeric helpers: clamping to an inclusive range, and degrees to radians (180 gives pi).
 */
package braridor.bbs_mod.utils;

public class MathUtils
{
    public static int clamp(int x, int min, int max)
    {
        return x < min ? min : (x > max ? max : x);
    }

    public static float clamp(float x, float min, float max)
    {
        return x < min ? min : (x > max ? max : x);
    }

    public static float toRad(float degrees)
    {
        return degrees / 180F * (float) Math.PI;
    }
}
