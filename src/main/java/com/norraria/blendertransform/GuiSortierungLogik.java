/*
 * Supplies a replacement ordering for GUI element render states. Elements are ordered by scissor
 * rectangle first, then pipeline sort key, then texture setup sort key, and in both null checks a
 * null value sorts first.
 */
package com.norraria.blendertransform;

import java.util.Comparator;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

public final class GuiSortierungLogik
{
    private static final Comparator<GuiElementRenderState> VERGLEICH = GuiSortierungLogik::vergleiche;

    private GuiSortierungLogik()
    {
    }

    /**
     * Returns the same shared comparator whatever argument is passed.
     */
    public static Object vergleicher(Object vanilla)
    {
        return VERGLEICH;
    }

    /**
     * For two elements with equal scissor areas and pipeline keys 3 and 5, the one with 3 comes
     * first.
     */
    public static int vergleiche(GuiElementRenderState a, GuiElementRenderState b)
    {
        int ergebnis = schnitt(a.scissorArea(), b.scissorArea());

        if (ergebnis != 0)
        {
            return ergebnis;
        }

        ergebnis = Integer.compare(a.pipeline().getSortKey(), b.pipeline().getSortKey());

        if (ergebnis != 0)
        {
            return ergebnis;
        }

        return textur(a.textureSetup(), b.textureSetup());
    }

    private static int schnitt(ScreenRectangle a, ScreenRectangle b)
    {
        // The identity check also covers the case where both are null.
        if (a == b)
        {
            return 0;
        }

        if (a == null)
        {
            return -1;
        }

        if (b == null)
        {
            return 1;
        }

        // Rectangles are compared by top, then bottom, then left, then right; each later field is
        // used only on a tie.
        int ergebnis = Integer.compare(a.top(), b.top());

        if (ergebnis == 0)
        {
            ergebnis = Integer.compare(a.bottom(), b.bottom());
        }

        if (ergebnis == 0)
        {
            ergebnis = Integer.compare(a.left(), b.left());
        }

        if (ergebnis == 0)
        {
            ergebnis = Integer.compare(a.right(), b.right());
        }

        return ergebnis;
    }

    private static int textur(TextureSetup a, TextureSetup b)
    {
        if (a == b)
        {
            return 0;
        }

        if (a == null)
        {
            return -1;
        }

        if (b == null)
        {
            return 1;
        }

        // Texture setups are compared only by sort key once neither side is null.
        return Integer.compare(a.getSortKey(), b.getSortKey());
    }
}
