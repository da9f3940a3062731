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
}
