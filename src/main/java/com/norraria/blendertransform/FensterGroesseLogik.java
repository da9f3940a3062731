/*
 * Replaces the window's GUI scale and sizes with BBS values. The custom scale is capped by the
 * framebuffer size, and while the framebuffer can be replaced, the video size is used.
 */
package com.norraria.blendertransform;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.client.BBSRendering;

public final class FensterGroesseLogik
{
    private FensterGroesseLogik()
    {}

    public static int skalierung(int vorgabe, int pufferBreite, int pufferHoehe)
    {
        float eigene = BBSModClient.getCustomGUIScale();
        // A custom scale of zero or less keeps the default.
        if (eigene <= 0f) return vorgabe;

        // The cap is the number of whole 320x240 blocks that fit, and it is at least 1. For
        // example, 1920x1080 gives min(6, 4) = 4.
        int hoechster = Math.max(1, Math.min(pufferBreite / 320, pufferHoehe / 240));

        // The custom scale is rounded, raised to 1, and capped. For example, 5.6 rounds to 6 and
        // is capped to 4, while 0.3 rounds to 0 and is raised to 1.
        return Math.min(Math.max(Math.round(eigene), 1), hoechster);
    }

    public static int bildschirmBreite(int original)
    {
        return BBSRendering.canReplaceFramebuffer() ? BBSRendering.getVideoWidth() : original;
    }

    public static int bildschirmHoehe(int original)
    {
        return BBSRendering.canReplaceFramebuffer() ? BBSRendering.getVideoHeight() : original;
    }

    public static int pufferBreite(int original)
    {
        // The framebuffer size is the video size times the original framebuffer scale, with the
        // fraction truncated.
        return BBSRendering.canReplaceFramebuffer()
            ? (int) (BBSRendering.getVideoWidth() * BBSModClient.getOriginalFramebufferScale())
            : original;
    }

    public static int pufferHoehe(int original)
    {
        return BBSRendering.canReplaceFramebuffer()
            ? (int) (BBSRendering.getVideoHeight() * BBSModClient.getOriginalFramebufferScale())
            : original;
    }

    public static int skalierteBreite(int original, int oberflaechenFaktor)
    {
        // The division by the factor is integer division and happens before the scale. For
        // example, 1000 / 3 gives 333, and 333 times 1.5 gives 499.
        return BBSRendering.canReplaceFramebuffer()
            ? (int) ((BBSRendering.getVideoWidth() / oberflaechenFaktor) * BBSModClient.getOriginalFramebufferScale())
            : original;
    }

    public static int skalierteHoehe(int original, int oberflaechenFaktor)
    {
        return BBSRendering.canReplaceFramebuffer()
            ? (int) ((BBSRendering.getVideoHeight() / oberflaechenFaktor) * BBSModClient.getOriginalFramebufferScale())
            : original;
    }
}
