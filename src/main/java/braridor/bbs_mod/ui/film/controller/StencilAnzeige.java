/*
 * Draws the replay outline over the film preview and the hover label beside the cursor, using the
 * stencil framebuffer. umriss runs Bildfilter.umrissZeichnen on the stencil texture into the
 * stencil's intermediate image for indices from abIndex to bisIndex. It then lays that image over
 * the preview, and each early exit or draw is counted under its own Messpunkt key. aktiv reads the
 * outline setting and treats any error as off. beschriftung picks the label: the hovered replay's
 * name while Alt is held, otherwise the picked form.
 */
package braridor.bbs_mod.ui.film.controller;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.client.BBSShaders;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.graphics.Bildfilter;
import braridor.bbs_mod.graphics.Framebuffer;
import braridor.bbs_mod.graphics.Messpunkt;
import braridor.bbs_mod.graphics.texture.Texture;
import braridor.bbs_mod.sonden.Sonden;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.utils.Area;
import braridor.bbs_mod.ui.utils.StencilFormFramebuffer;
import braridor.bbs_mod.utils.Pair;

import net.minecraft.client.renderer.RenderPipelines;

public final class StencilAnzeige
{
    private StencilAnzeige()
    {}

    public static void umriss(UIContext context, Area area, UIFilmPanel panel,
        StencilFormFramebuffer stencil, boolean altGedrueckt, int offset, int bisIndex)
    {
        Framebuffer puffer = stencil.getFramebuffer();

        if (panel.getData() == null || puffer == null)
        {
            return;
        }

        Texture texture = puffer.getMainTexture();
        // With Alt held the start index is moved past all replays: 5 replays and offset 1 give 6;
        // without Alt it is the offset itself.
        int abIndex = altGedrueckt ? (panel.getData().replays.getList().size() + offset) : offset;
        // The outline is sized and placed by the preview's viewport, not by the area passed in.
        area = panel.preview.getViewport();

        int farbe;
        int breite;

        if (texture == null)
        {
            Messpunkt.zaehle("umriss.keine-textur");

            return;
        }

        /* Ohne Umriss-Programm wird nichts gezeichnet; der Messpunkt haelt fest, warum. */
        RenderPipeline programm = BBSShaders.getReplayOutlineProgram();

        if (programm == null)
        {
            Messpunkt.zaehle("umriss.kein-programm");

            return;
        }

        // Any Throwable while reading the colour or width setting aborts the draw, and its text is
        // recorded; the width is at least 1.
        try
        {
            if (!aktiv())
            {
                Messpunkt.zaehle("umriss.nicht-aktiv");

                return;
            }

            farbe = BBSSettings.editorReplayOutlineColor.get();
            breite = Math.max(1, BBSSettings.editorReplayOutlineWidth.get());
        }
        catch (Throwable t)
        {
            /* Fehlende oder nicht lesbare Einstellung: nicht zeichnen. */
            Messpunkt.zaehle("umriss.einstellung-fehlt", String.valueOf(t));

            return;
        }

        // The counted entry records colour, width, start index and the sizes and ids involved, for
        // diagnosing a missing or misplaced outline.
        Messpunkt.zaehle("umriss.gezeichnet",
            "farbe=" + Integer.toHexString(farbe)
            + " breite=" + breite
            + " abIndex=" + abIndex
            + " quelle=" + texture.width + "x" + texture.height
            + " texturId=" + texture.id
            + " pufferId=" + puffer.id
            + " zwischenbild=" + (stencil.zwischenbild() == null ? "null" : (stencil.zwischenbild().width + "x" + stencil.zwischenbild().height))
            + " flaeche=" + area.w + "x" + area.h
        );

        /* Die GPU-Gruppe umspannt nur das eigentliche Zeichnen des Umrisses. */
        Sonden.gpu.gruppeAuf(Sonden.gpu.marken() ? ("bbs-umriss " + area.w + "x" + area.h + " ab=" + abIndex) : null);

        // finally closes the GPU group even if the filter throws, keeping open and close paired;
        // the group is named only when GPU marks are on.
        try
        {
            // The step sizes 1/area.w and 1/area.h give the filter one preview pixel in texture
            // units; a 400 wide area gives 0.0025.
            Bildfilter.umrissZeichnen(texture, stencil.zwischenbild(), abIndex, bisIndex, farbe, breite, 1F / area.w, 1F / area.h);
        }
        finally
        {
            Sonden.gpu.gruppeZu();
        }

        /* Das Zwischenbild vertikal gespiegelt auf die Vorschau legen. */
        int w = texture.width;
        int h = texture.height;
        // The v coordinates run from h down to 0, flipping the image vertically; w and h are the
        // stencil texture's size.
        context.batcher.texturedBox(() -> RenderPipelines.GUI_TEXTURED, stencil.zwischenbild(), -1, area.x, area.y, area.w, area.h, 0, h, w, 0, w, h);
    }

    /**
     * Clears the stencil's picking, then reports whether the outline setting is on.
     */
    public static boolean ohneMaus(StencilFormFramebuffer stencil)
    {
        stencil.clearPicking();

        return aktiv();
    }

    /**
     * Any error while reading the setting counts as off.
     */
    public static boolean aktiv()
    {
        try
        {
            return BBSSettings.editorReplayOutline.get();
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    /**
     * Returns the hovered replay's index, or -1 when no replay label is shown. For example, index
     * 7 with replayOffset 3 gives 4 if that is a valid replay and not the selected one. A picked
     * form is shown as its id or name, followed by " - " and the second value when that is not
     * empty, so gepickt.b must not be null.
     */
    public static int beschriftung(UIContext context, UIFilmPanel panel, boolean altPressed,
        int index, int replayOffset, int gewaehlterReplay, Pair<Form, String> gepickt)
    {
        int ueberfahren = -1;

        if (altPressed)
        {
            /* Mit Alt: Name des ueberfahrenen Replays, ausser dem gewaehlten. */
            int stencilIndex = index - replayOffset;

            if (stencilIndex >= 0 && stencilIndex < panel.getData().replays.getList().size() && stencilIndex != gewaehlterReplay)
            {
                ueberfahren = stencilIndex;
                context.batcher.textCard(panel.getData().replays.getList().get(stencilIndex).getName(), context.mouseX + 12, context.mouseY + 8);

                return ueberfahren;
            }
        }

        if (gepickt != null && gepickt.a != null)
        {
            String label = gepickt.a.getFormIdOrName();

            if (!gepickt.b.isEmpty())
            {
                label += " - " + gepickt.b;
            }

            context.batcher.textCard(label, context.mouseX + 12, context.mouseY + 8);
        }

        return ueberfahren;
    }
}
