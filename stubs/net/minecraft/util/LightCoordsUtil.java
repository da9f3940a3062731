// Stand-in for the game's packed light coordinates helper (host; not rebuilt).
package net.minecraft.util;

public final class LightCoordsUtil
{
    private LightCoordsUtil()
    {}

    public static int pack(int block, int sky)
    {
        return block << 4 | sky << 20;
    }

    /** The brighter of the two, block and sky light taken apart. */
    public static int max(int a, int b)
    {
        return Math.max(a & 0xFFFF, b & 0xFFFF) | Math.max(a >>> 16, b >>> 16) << 16;
    }
}
