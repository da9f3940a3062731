/*
 * Carries what VorschauModellRenderer needs for one draw: the form, entity, camera and transition
 * value for the rendering context; the projection and view matrices; the x0,y0 to x1,y1 rectangle
 * it reports; and the scissor area and bounds. Scale is fixed at 1.
 */
package braridor.bbs_mod.ui.framework.elements.utils.vorschau;

import braridor.bbs_mod.camera.Camera;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.forms.forms.Form;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

import org.joml.Matrix4f;

public record VorschauModellZustand(Form form, IEntity entity, Camera kamera, Matrix4f projektion, Matrix4f ansicht, float uebergang, int x0, int y0, int x1, int y1, ScreenRectangle scissorArea, ScreenRectangle bounds) implements PictureInPictureRenderState
{
    @Override
    public float scale()
    {
        return 1.0F;
    }
}
