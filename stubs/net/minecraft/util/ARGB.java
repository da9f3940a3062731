// Stand-in for the game's packed ARGB colour helper (host; not rebuilt).
package net.minecraft.util;

public final class ARGB
{
    private ARGB()
    {}

    public static int red(int argb)
    {
        return argb >>> 16 & 0xFF;
    }

    public static int green(int argb)
    {
        return argb >>> 8 & 0xFF;
    }

    public static int blue(int argb)
    {
        return argb & 0xFF;
    }

    /** Channel by channel product of two colours. */
    public static int multiply(int a, int b)
    {
        int result = 0;

        for (int shift = 0; shift < 32; shift += 8)
        {
            result |= ((a >>> shift & 0xFF) * (b >>> shift & 0xFF) / 255) << shift;
        }

        return result;
    }

    /** The same colour with red and blue swapped (ABGR). */
    public static int toABGR(int argb)
    {
        return argb & 0xFF00FF00 | (argb & 0xFF) << 16 | argb >> 16 & 0xFF;
    }
}
