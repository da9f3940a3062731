// Stand-in for the game's overlay (hurt/white flash) texture coordinates (host; not rebuilt).
package net.minecraft.client.renderer.texture;

public final class OverlayTexture
{
    /** No white flash (u 0) and no red hurt tint (v 10). */
    public static final int NO_OVERLAY = pack(0, 10);

    private OverlayTexture()
    {}

    /** The white flash (0..1, in 16 steps) and whether the red hurt tint shows. */
    public static int pack(float whiteOverlayProgress, boolean hurt)
    {
        return pack((int) (whiteOverlayProgress * 15F), hurt ? 3 : 10);
    }

    /** u in the low 16 bits, v in the high ones. */
    public static int pack(int u, int v)
    {
        return u | v << 16;
    }
}
