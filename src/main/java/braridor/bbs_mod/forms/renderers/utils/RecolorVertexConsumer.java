package braridor.bbs_mod.forms.renderers.utils;

import braridor.bbs_mod.utils.colors.Color;

/**
 * Recolouring of the vertices a form draws: while {@link #newColor} is set, vertex colours are
 * multiplied by it; null draws them as they are.
 */
public class RecolorVertexConsumer
{
    public static Color newColor;
}
