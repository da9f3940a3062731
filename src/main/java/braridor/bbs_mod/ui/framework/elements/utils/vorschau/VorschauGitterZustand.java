/*
 * Carries the projection and view matrices, the x0,y0 to x1,y1 rectangle, and the scissor area and
 * bounds for one grid preview draw, with scale fixed at 1.
 */
package braridor.bbs_mod.ui.framework.elements.utils.vorschau;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

import org.joml.Matrix4f;

public record VorschauGitterZustand(Matrix4f projektion, Matrix4f ansicht, int x0, int y0, int x1, int y1, ScreenRectangle scissorArea, ScreenRectangle bounds) implements PictureInPictureRenderState
{
    @Override
    public float scale()
    {
        return 1.0F;
    }
}
