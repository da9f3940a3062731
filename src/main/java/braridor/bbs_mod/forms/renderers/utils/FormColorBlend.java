package braridor.bbs_mod.forms.renderers.utils;

import braridor.bbs_mod.utils.colors.Color;

/**
 * Folds a form's own colour into the tint it is drawn with.
 */
public final class FormColorBlend
{
    private FormColorBlend()
    {}

    /**
     * Multiplies {@code color} by {@code formColor}, or (additive) adds the form colour's RGB,
     * capped at 1; the alpha is multiplied either way. Changes {@code color} in place.
     */
    public static void blend(Color color, Color formColor, boolean additive)
    {
        if (additive)
        {
            color.set(Math.min(1F, color.r + formColor.r), Math.min(1F, color.g + formColor.g), Math.min(1F, color.b + formColor.b), color.a * formColor.a);
        }
        else
        {
            color.mul(formColor);
        }
    }
}
