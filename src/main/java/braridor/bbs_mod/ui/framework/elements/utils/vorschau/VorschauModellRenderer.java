/*
 * Renders a Form into a picture-in-picture texture. It reads the base renderer's colour and depth
 * texture views by reflection, clears only the depth, points Zeichenziel at both views, and
 * renders the form through FormUtilsClient. The preview context it uses is built from the state's
 * entity, camera and transition value. The reflected Field objects are looked up on first use and
 * cached in static fields that all instances share. Nothing is drawn when the state has no form or
 * the colour view cannot be read.
 */
package braridor.bbs_mod.ui.framework.elements.utils.vorschau;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Field;
import java.util.Optional;
import java.util.OptionalDouble;

import braridor.bbs_mod.forms.FormSammler;
import braridor.bbs_mod.forms.FormUtilsClient;
import braridor.bbs_mod.forms.renderers.FormRenderType;
import braridor.bbs_mod.forms.renderers.FormRenderingContext;
import braridor.bbs_mod.graphics.Messpunkt;
import braridor.bbs_mod.graphics.Projektion;
import braridor.bbs_mod.graphics.Zeichenziel;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.LightCoordsUtil;

public class VorschauModellRenderer extends PictureInPictureRenderer<VorschauModellZustand>
{
    /* Per Reflexion gelesene Renderziele der Oberklasse, einmal aufgeloest und gemerkt */
    private static Field farbFeld;
    /**
     * Set together with farbFeld in feld, which checks only farbFeld for null. Both are assigned
     * only after both lookups and both setAccessible calls have succeeded.
     */
    private static Field tiefenFeld;

    @Override
    public Class<VorschauModellZustand> getRenderStateClass()
    {
        return VorschauModellZustand.class;
    }

    @Override
    protected String getTextureLabel()
    {
        return "bbs vorschau-modell";
    }

    @Override
    protected void renderToTexture(VorschauModellZustand zustand, PoseStack stapel, SubmitNodeCollector sammler)
    {
        GpuTextureView farbe = this.feld(true);
        GpuTextureView tiefe = this.feld(false);

        // The ziel part of the report tells whether the colour view was obtained.
        Messpunkt.zaehle("pip.modell", (zustand.form() == null ? "form=null" : zustand.form().getClass().getSimpleName() + " ziel=" + (farbe != null)) + " rechteck=" + zustand.x0() + "," + zustand.y0() + " bis " + zustand.x1() + "," + zustand.y1() + " massstab=" + zustand.scale());

        if (zustand.form() == null || farbe == null)
        {
            return;
        }

        // Discards whatever pose the stack holds, so only the state's view matrix positions the
        // model.
        stapel.last().pose().identity();

        stapel.mulPose(zustand.ansicht());
        Projektion.setzenUndUmkehren(zustand.projektion(), ProjectionType.PERSPECTIVE);

        /* Nur den Tiefenpuffer leeren, die Farbtextur bleibt unberuehrt */
        RenderPass leeren = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
            () -> "bbs-vorschau-tiefe-leeren",
            farbe, Optional.empty(), tiefe, OptionalDouble.of(0D)
        );
        // The pass is opened only for its depth clear value of 0 and is closed at once, because
        // nothing is drawn in it.
        if (leeren != null)
        {
            leeren.close();
        }

        /* Zeichenziel auf die Vorschau-Texturen setzen, in finally wieder freigeben */
        Zeichenziel.setzen(farbe, tiefe);
        try
        {
            // The context uses the PREVIEW type, full brightness packed from block and sky light
            // 15, no overlay, and the state's transition value.
            FormRenderingContext kontext = new FormRenderingContext()
                .set(FormRenderType.PREVIEW, zustand.entity(), stapel, LightCoordsUtil.pack(15, 15), OverlayTexture.NO_OVERLAY, zustand.uebergang())
                .camera(zustand.kamera())
                .modelRenderer();

            // The form is rendered inside FormSammler.mitSammler, which is given this call's
            // collector.
            FormSammler.mitSammler(sammler, () -> FormUtilsClient.render(zustand.form(), kontext));
        }
        finally
        {
            Zeichenziel.freigeben();
        }
    }

    /**
     * Liest die Farb- oder Tiefentextur der Oberklasse per Reflexion; bei einem Fehler
     * wird er gemeldet und null geliefert.
     */
    private GpuTextureView feld(boolean farbe)
    {
        try
        {
            if (farbFeld == null)
            {
                // The field names are those declared on PictureInPictureRenderer itself, so the
                // lookup does not depend on the subclass.
                Field f = PictureInPictureRenderer.class.getDeclaredField("textureView");
                Field t = PictureInPictureRenderer.class.getDeclaredField("depthTextureView");
                f.setAccessible(true);
                t.setAccessible(true);
                farbFeld = f;
                tiefenFeld = t;
            }

            // Reads the value from this renderer instance: colour when farbe is true, depth
            // otherwise.
            return (GpuTextureView) (farbe ? farbFeld : tiefenFeld).get(this);
        }
        catch (Exception e)
        {
            // Any failure, such as a missing field or refused access, is reported and turned into
            // null. A null colour view makes renderToTexture return without drawing.
            Messpunkt.stoerung("vorschau-modell.reflexion", e.getClass().getSimpleName() + ": " + e.getMessage());

            return null;
        }
    }
}
