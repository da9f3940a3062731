/*
 * One queued miniature: its renderer, its context, the corners in GUI-scaled pixels, the clipped
 * visible rectangle and the full area; scale() is fixed at 1.
 */
package braridor.bbs_mod.ui.framework.elements.utils.vorschau;

import braridor.bbs_mod.forms.renderers.FormRenderer;
import braridor.bbs_mod.ui.framework.UIContext;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public record MiniaturZustand(FormRenderer<?> zeichner, UIContext kontext, int x0, int y0, int x1, int y1,
    ScreenRectangle scissorArea, ScreenRectangle bounds) implements PictureInPictureRenderState
{
    @Override
    public float scale()
    {
        return 1;
    }
}
