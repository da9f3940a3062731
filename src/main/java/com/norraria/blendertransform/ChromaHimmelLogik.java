/*
 * Supplies the chroma-sky colour, decides whether terrain is hidden, and splits a packed colour
 * into its channels for rendering.
 */
package com.norraria.blendertransform;

import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.client.BBSRendering;

public final class ChromaHimmelLogik
{
    private ChromaHimmelLogik()
    {}

    public static Integer farbeOderNull()
    {
        if (!BBSSettings.chromaSkyEnabled.get())
        {
            return null;
        }

        Integer ausKurve = BBSRendering.getChromaSkyColorArgb();
        // A colour from the curve wins over the fixed setting.
        int argb = ausKurve != null ? ausKurve : BBSSettings.chromaSkyColor.get();

        // Alpha is always forced to opaque. For example, 0x00336699 becomes 0xFF336699.
        return 0xFF000000 | (argb & 0xFFFFFF);
    }

    public static boolean gelaendeVerbergen()
    {
        return BBSSettings.chromaSkyEnabled.get() && !BBSSettings.chromaSkyTerrain.get();
    }

    public static float kanal(int argb, int schiebung)
    {
        // Example: argb 0xFF336699 with a shift of 8 gives 0x66, which is 102, and 102 / 255 is
        // 0.4.
        return ((argb >> schiebung) & 0xFF) / 255.0F;
    }
}
