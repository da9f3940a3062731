/*
 * Renders the 3D gizmo into a picture-in-picture texture for the GizmoZustand states that
 * GizmoZug.einreihen queues. The renderer reads the base class's private color and depth views by
 * reflection and registers them with Zeichenziel, where GizmoZug.zeichnen reads them. It sets an
 * identity model-view matrix and the state's orthographic projection, then runs
 * Gizmo.zeichneInTextur inside its own FormSammler and Sammelpass.
 */
package braridor.bbs_mod.ui.framework.elements.utils.vorschau;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Field;

import braridor.bbs_mod.forms.FormSammler;
import braridor.bbs_mod.graphics.Messpunkt;
import braridor.bbs_mod.graphics.Projektion;
import braridor.bbs_mod.graphics.Sammelpass;
import braridor.bbs_mod.graphics.Zeichenziel;
import braridor.bbs_mod.ui.utils.Gizmo;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;

import org.joml.Matrix4fStack;

/**
 * Rendert das Gizmo mit BBS' eigenen Pipelines in die Bild-im-Bild-Textur:
 * {@link Gizmo#zeichneInTextur} zeichnet die Pfeile/Kreise in die Ziel-Textur.
 */
public class GizmoRenderer extends PictureInPictureRenderer<GizmoZustand>
{
    /**
     * Reflected handles on the base class's textureView and depthTextureView, shared by all
     * instances and filled together on first use by feld.
     */
    private static Field farbFeld;
    private static Field tiefenFeld;

    @Override
    public Class<GizmoZustand> getRenderStateClass()
    {
        return GizmoZustand.class;
    }

    @Override
    protected String getTextureLabel()
    {
        return "bbs gizmo";
    }

    @Override
    protected void renderToTexture(GizmoZustand zustand, PoseStack stapel, SubmitNodeCollector sammler)
    {
        GpuTextureView farbe = this.feld(true);
        GpuTextureView tiefe = this.feld(false);

        Messpunkt.zaehle("pip.gizmo", zustand.x0() + "," + zustand.y0() + " bis " + zustand.x1() + "," + zustand.y1() + " ziel=" + (farbe != null));

        // Without a color view there is nothing to draw into; a missing depth view alone does not
        // stop drawing and is passed on as null.
        if (farbe == null)
        {
            return;
        }

        /* Eigene Ansichts- und Projektionsmatrix fuer das Zeichnen in die Ziel-Textur setzen. */
        Matrix4fStack global = RenderSystem.getModelViewStack();
        // Push before resetting to identity so that popMatrix in the finally block restores the
        // caller's model-view matrix.
        global.pushMatrix();
        global.identity();

        Projektion.setzen(zustand.projektion(), ProjectionType.ORTHOGRAPHIC);
        Zeichenziel.setzen(farbe, tiefe);

        try
        {
            FormSammler.mitEigenemSammler(() ->
            {
                Sammelpass.beginnen();

                try
                {
                    Gizmo.INSTANCE.zeichneInTextur(zustand.ansicht(), zustand.viewportSkalierung());
                }
                finally
                {
                    Sammelpass.beenden();
                }
            });
        }
        catch (Throwable t)
        {
            // Any throwable, including errors, is logged and swallowed so it does not propagate
            // out of renderToTexture.
            Messpunkt.stoerung("gizmo.zeichnen", t.getClass().getSimpleName() + ": " + t.getMessage());
        }
        finally
        {
            // Runs on success and failure alike, undoing setup in reverse order: first the target
            // is released, then the matrix is popped.
            Zeichenziel.freigeben();
            global.popMatrix();
        }
    }

    private GpuTextureView feld(boolean farbe)
    {
        try
        {
            // Both fields are assigned together, so one null check covers both; if a lookup
            // throws, neither is cached and the next call tries again.
            if (farbFeld == null)
            {
                Field f = PictureInPictureRenderer.class.getDeclaredField("textureView");
                Field t = PictureInPictureRenderer.class.getDeclaredField("depthTextureView");

                f.setAccessible(true);
                t.setAccessible(true);
                farbFeld = f;
                tiefenFeld = t;
            }

            return (GpuTextureView) (farbe ? farbFeld : tiefenFeld).get(this);
        }
        catch (Exception e)
        {
            Messpunkt.stoerung("gizmo.reflexion", e.getClass().getSimpleName() + ": " + e.getMessage());

            return null;
        }
    }
}
