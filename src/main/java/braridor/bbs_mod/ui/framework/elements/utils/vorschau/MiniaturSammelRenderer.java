/*
 * Draws every miniature of one MiniaturSammelZustand into a single shared picture-in-picture
 * texture. The target views are found by reflection and registered with Zeichenziel once for the
 * whole loop. Each entry gets its own debug group, a mouse scaled to texture pixels, a light-view
 * reset and a scissor rectangle, and is drawn by its FormRenderer in its own FormSammler
 * collector. Per-entry changes are undone in finally blocks, so a failing or fully clipped
 * miniature does not affect the next.
 */
package braridor.bbs_mod.ui.framework.elements.utils.vorschau;

import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.opengl.GlTextureView;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Field;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.forms.FormSammler;
import braridor.bbs_mod.graphics.Messpunkt;
import braridor.bbs_mod.graphics.Pufferprobe;
import braridor.bbs_mod.graphics.UiLicht;
import braridor.bbs_mod.graphics.Zeichenbereich;
import braridor.bbs_mod.graphics.Zeichenziel;
import braridor.bbs_mod.sonden.Sonden;
import braridor.bbs_mod.ui.framework.UIContext;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;

/**
 * Zeichnet alle gesammelten Miniaturen in ein gemeinsames Bild-im-Bild, jede mit eigenem Schnittbereich.
 */
public class MiniaturSammelRenderer extends PictureInPictureRenderer<MiniaturSammelZustand>
{
    private static Field farbFeld;
    private static Field tiefenFeld;

    @Override
    public Class<MiniaturSammelZustand> getRenderStateClass()
    {
        return MiniaturSammelZustand.class;
    }

    @Override
    protected String getTextureLabel()
    {
        return "bbs miniaturen";
    }

    @Override
    protected void renderToTexture(MiniaturSammelZustand zustand, PoseStack stapel, SubmitNodeCollector sammler)
    {
        GpuTextureView farbe = this.feld(true);
        GpuTextureView tiefe = this.feld(false);

        Messpunkt.zaehle("pip.miniaturen", zustand.eintraege().size() + " stueck ziel=" + (farbe != null) + " tiefe=" + (tiefe != null) + " arten=" + zustand.eintraege().stream().map((e) -> e.zeichner() == null ? "null" : e.zeichner().getClass().getSimpleName().replace("FormRenderer", "")).distinct().sorted().toList());

        // An empty bundle returns before the target is registered, so nothing needs releasing.
        if (farbe == null || zustand.eintraege().isEmpty())
        {
            return;
        }

        Zeichenziel.setzen(farbe, tiefe);

        try
        {
            for (MiniaturZustand e : zustand.eintraege())
            {
                // Entries without a renderer or context are skipped before any debug group is
                // opened, which keeps gruppeAuf and gruppeZu paired.
                if (e.zeichner() == null || e.kontext() == null)
                {
                    continue;
                }

                /* Eigene GPU-Debug-Gruppe je Miniatur. */
                Sonden.gpu.gruppeAuf(Sonden.gpu.marken() ? "bbs-miniatur " + e.zeichner().getClass().getSimpleName() + " @" + e.x0() + "," + e.y0() : null);

                /* Maus fuer die Dauer der Miniatur mit der GUI-Skalierung umrechnen, danach zuruecksetzen. */
                UIContext kontext = e.kontext();
                // The mouse position is saved here and written back on every exit from this
                // iteration, because the entry holds the same UIContext object the UI uses.
                int mausX = kontext.mouseX;
                int mausY = kontext.mouseY;
                float skalierung = BBSModClient.getGUIScale();

                // Entry coordinates are in GUI-scaled pixels, so the mouse is scaled too; for
                // example, mouse 100,50 at scale 2 becomes 200,100.
                kontext.mouseX = Math.round(mausX * skalierung);
                kontext.mouseY = Math.round(mausY * skalierung);

                /* Schnittbereich auf die Ziel-Textur begrenzen. */
                int zielB = farbe.getWidth(0);
                int zielH = farbe.getHeight(0);
                // The clipped visible rectangle is preferred; the full bounds are used when no
                // scissor area was stored.
                ScreenRectangle sicht = e.scissorArea() != null ? e.scissorArea() : e.bounds();
                int sx = Math.max(0, sicht.left());
                /* OpenGL-Scissor-Y zaehlt von unten. */
                int sy = Math.max(0, zielH - sicht.bottom());
                // Width and height are clipped to the texture's right and top edges. Example: with
                // texture 1920x1080 and a rectangle left 100, top 200, right 300, bottom 400, this
                // gives sx 100, sy 1080 - 400 = 680, sb 200 and sh min(880, 1080) - 680 = 200.
                int sb = Math.min(sicht.right(), zielB) - sx;
                // When top is negative, the min caps the value at zielH, so the height never
                // reaches above the texture.
                int sh = Math.min(zielH - sicht.top(), zielH) - sy;

                Messpunkt.zaehle("beschnitt." + e.zeichner().getClass().getSimpleName(),
                    "zelle " + e.x0() + "," + e.y0() + "-" + e.x1() + "," + e.y1() + "  schnittquelle=" + (e.scissorArea() != null ? "scissorArea" : "bounds") + " "
                    + sicht.left() + "," + sicht.top() + "-" + sicht.right() + "," + sicht.bottom() + "  ziel " + zielB + "x" + zielH
                    + "  -> gl " + sx + "," + sy + " " + sb + "x" + sh
                    + (sb <= 0 || sh <= 0 ? "  UEBERSPRUNGEN" : ""));

                // A rectangle with no area, such as one lying wholly outside the texture, is
                // skipped after the mouse is restored and the debug group is closed.
                if (sb <= 0 || sh <= 0)
                {
                    kontext.mouseX = mausX;
                    kontext.mouseY = mausY;
                    Sonden.gpu.gruppeZu();

                    continue;
                }

                /* Licht-Ansicht je Miniatur zuruecksetzen. */
                UiLicht.ansichtLoeschen();

                // The same rectangle goes to Zeichenbereich and to the render system's scissor;
                // both are released in the finally block below.
                Zeichenbereich.setzen(sx, sy, sb, sh);
                RenderSystem.enableScissorForRenderTypeDraws(sx, sy, sb, sh);

                try
                {
                    FormSammler.mitEigenemSammler(() ->
                    {
                        e.zeichner().zeichneMiniatur(e.kontext(), e.x0(), e.y0(), e.x1(), e.y1());
                    });
                }
                catch (Throwable t)
                {
                    // Errors are reported to Messpunkt and printed with their stack trace, and the
                    // loop then moves on to the next miniature.
                    Messpunkt.stoerung("miniatur.zeichnen", e.zeichner().getClass().getSimpleName() + ": " + t);
                    System.err.println("[miniatur-wurf] " + e.zeichner().getClass().getSimpleName() + ": " + t);
                    t.printStackTrace();
                }
                finally
                {
                    Zeichenbereich.freigeben();
                    RenderSystem.disableScissorForRenderTypeDraws();
                    kontext.mouseX = mausX;
                    kontext.mouseY = mausY;
                    Sonden.gpu.gruppeZu();
                }
            }
        }
        finally
        {
            // The target is released even if the loop throws; the probe then takes the real size
            // from the GL texture and labels it with the state's width and height for comparison.
            Zeichenziel.freigeben();

            if (farbe instanceof GlTextureView ansicht)
            {
                GlTexture tex = ansicht.texture();

                Pufferprobe.vielleichtFarbeZaehlen(ansicht.glId(), tex.getWidth(0), tex.getHeight(0), 0xff, 0xff, 0xff, 40,
                    "sammeltextur ECHTE groesse " + tex.getWidth(0) + "x" + tex.getHeight(0)
                    + " zustand " + (zustand.x1() - zustand.x0()) + "x" + (zustand.y1() - zustand.y0()));
            }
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
            Messpunkt.stoerung("miniaturen.reflexion", e.getClass().getSimpleName() + ": " + e.getMessage());

            return null;
        }
    }
}
