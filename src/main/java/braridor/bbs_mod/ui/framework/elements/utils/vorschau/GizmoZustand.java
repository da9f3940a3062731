/*
 * Render state handed to GizmoRenderer; GizmoZug.einreihen fills it with copies of the matrices
 * and the area's edges, using one rectangle as both scissor area and bounds.
 */
package braridor.bbs_mod.ui.framework.elements.utils.vorschau;

import braridor.bbs_mod.BBSModClient;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

import org.joml.Matrix4f;

/**
 * Render-Zustand des 3D-Gizmos als Bild-im-Bild.
 */
public record GizmoZustand(
    Matrix4f projektion, Matrix4f ansicht, float viewportSkalierung,
    int x0, int y0, int x1, int y1,
    ScreenRectangle scissorArea, ScreenRectangle bounds
) implements PictureInPictureRenderState
{
    @Override
    public float scale()
    {
        return BBSModClient.getGUIScale();
    }
}
