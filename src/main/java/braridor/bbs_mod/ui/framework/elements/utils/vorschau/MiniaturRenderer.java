/*
 * Draws one form miniature into its own picture-in-picture texture. The color and depth views are
 * taken from the base class by reflection and registered with Zeichenziel. The state's
 * FormRenderer then draws its miniature over the state's corners inside a separate FormSammler
 * collector. Unlike GizmoRenderer, it leaves matrices and projection untouched.
 */
package braridor.bbs_mod.ui.framework.elements.utils.vorschau;

import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Field;

import braridor.bbs_mod.forms.FormSammler;
import braridor.bbs_mod.graphics.Messpunkt;
import braridor.bbs_mod.graphics.Zeichenziel;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;

/**
 * Rendert eine einzelne Form-Miniatur als Bild-im-Bild mit BBS' eigenem Pass.
 */
public class MiniaturRenderer extends PictureInPictureRenderer<MiniaturZustand>
{
    /**
     * Cached reflected fields, filled together on first use by feld; a failed lookup leaves them
     * null so the next call retries.
     */
    private static Field farbFeld;
    private static Field tiefenFeld;

    @Override
    public Class<MiniaturZustand> getRenderStateClass()
    {
        return MiniaturZustand.class;
    }

    @Override
    protected String getTextureLabel()
    {
        return "bbs miniatur";
    }

    @Override
    protected void renderToTexture(MiniaturZustand zustand, PoseStack stapel, SubmitNodeCollector sammler)
    {
        GpuTextureView farbe = this.feld(true);
        GpuTextureView tiefe = this.feld(false);

        Messpunkt.zaehle("pip.miniatur", zustand.zeichner() == null ? "zeichner=null" : zustand.zeichner().getClass().getSimpleName() + " ziel=" + (farbe != null));

        // A state without a renderer or context, or a missing color view, draws nothing; only the
        // log entry above is written.
        if (zustand.zeichner() == null || zustand.kontext() == null || farbe == null)
        {
            return;
        }

        Zeichenziel.setzen(farbe, tiefe);

        try
        {
            FormSammler.mitEigenemSammler(() ->
            {
                zustand.zeichner().zeichneMiniatur(zustand.kontext(), zustand.x0(), zustand.y0(), zustand.x1(), zustand.y1());
            });
        }
        catch (Throwable t)
        {
            // zeichner() is non-null here because of the guard above; the failure is logged and
            // not rethrown.
            Messpunkt.stoerung("miniatur.zeichnen", zustand.zeichner().getClass().getSimpleName() + ": " + t);
        }
        finally
        {
            // The target is released in every case so the views do not stay registered once this
            // state is done.
            Zeichenziel.freigeben();
        }
    }

    private GpuTextureView feld(boolean farbe)
    {
        try
        {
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
            Messpunkt.stoerung("miniatur.reflexion", e.getClass().getSimpleName() + ": " + e.getMessage());

            return null;
        }
    }
}
