/*
 * Colour hooks: lowering the alpha of background-like panel colours to the configured
 * transparency, and multiplying vertex colours by an active recolour.
 */
package com.norraria.blendertransform;

import com.norraria.bbstools.client.ui.theme.BBSToolsTheme;
import com.norraria.bbstools.client.ui.theme.BBSToolsTransparency;

import braridor.bbs_mod.forms.renderers.utils.RecolorVertexConsumer;
import braridor.bbs_mod.utils.colors.Colors;

public final class FarbFilterLogik
{
    private FarbFilterLogik()
    {}

    public static int hintergrundAlpha(int farbe)
    {
        // An alpha of 0.999 or above counts as fully opaque, so the colour is returned unchanged.
        if (BBSToolsTransparency.PANEL_BG_ALPHA >= 0.999F)
        {
            return farbe;
        }

        if (!BBSToolsTheme.looksLikeBackground(farbe))
        {
            return farbe;
        }

        return BBSToolsTheme.withAlpha(farbe, BBSToolsTransparency.PANEL_BG_ALPHA);
    }

    public static int vertexFarbe(int farbe)
    {
        // When no recolour is set, vertex colours pass through unchanged.
        if (RecolorVertexConsumer.newColor == null)
        {
            return farbe;
        }

        // Colors.COLOR is a shared static object, and it is overwritten on every call.
        Colors.COLOR.set(farbe);
        Colors.COLOR.mul(RecolorVertexConsumer.newColor);

        return Colors.COLOR.getARGBColor();
    }
}
