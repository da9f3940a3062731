/*
 * Collects miniature requests in a static list while the UI is drawn and later submits them
 * together as one MiniaturSammelZustand. einreihen converts each request to GUI-scaled screen
 * pixels, clips it against the current scissor and drops it if nothing stays visible. abgeben,
 * which MiniaturGrenze calls with the menu size, opens a new stratum, submits a copy of the list
 * and clears it.
 */
package braridor.bbs_mod.ui.framework.elements.utils.vorschau;

import java.util.ArrayList;
import java.util.List;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.forms.renderers.FormRenderer;
import braridor.bbs_mod.mixin.client.GuiGraphicsExtractorAccessor;
import braridor.bbs_mod.ui.framework.UIContext;

import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.joml.Matrix3x2fc;
import org.joml.Vector2f;

/**
 * Sammelt Miniatur-Vorschauen und gibt sie gemeinsam als ein Bild-im-Bild-Element ab (siehe
 * {@link MiniaturSammelRenderer}).
 */
public final class Miniaturschlange
{
    /**
     * Shared by all callers; einreihen fills it and abgeben empties it.
     */
    private static final List<MiniaturZustand> WARTEND = new ArrayList<>();

    private Miniaturschlange()
    {}

    public static void einreihen(FormRenderer<?> zeichner, UIContext kontext, int x1, int y1, int x2, int y2)
    {
        float s = BBSModClient.getGUIScale();

        /* Ecken ueber die aktuelle Zeichenmatrix in skalierte Bildschirm-Pixel umrechnen. */
        Matrix3x2fc flaechenmatrix = kontext.batcher.getContext().pose();
        Vector2f ecke = new Vector2f();

        // Corners pass through the current pose and then the GUI scale. Example: with a pose
        // translating by 10,20, corner 5,5 and scale 2, the corner becomes 15,25 and then 30,50.
        flaechenmatrix.transformPosition(x1, y1, ecke);

        int px1 = Math.round(ecke.x * s);
        int py1 = Math.round(ecke.y * s);

        flaechenmatrix.transformPosition(x2, y2, ecke);

        int px2 = Math.round(ecke.x * s);
        int py2 = Math.round(ecke.y * s);

        ScreenRectangle flaeche = new ScreenRectangle(px1, py1, px2 - px1, py2 - py1);
        ScreenRectangle schnitt = kontext.batcher.aktuellerSchnitt();
        ScreenRectangle sichtbar = flaeche;

        if (schnitt != null)
        {
            /* Schnitt in dieselben Koordinaten bringen und mit der Flaeche schneiden. */
            float dx = x1 - kontext.globalX(x1);
            float dy = y1 - kontext.globalY(y1);

            // The scissor is shifted by the gap between the first corner's local and global
            // position, so it passes through the same pose as the corners.
            flaechenmatrix.transformPosition(schnitt.left() + dx, schnitt.top() + dy, ecke);

            int sl = Math.round(ecke.x * s);
            int so = Math.round(ecke.y * s);

            flaechenmatrix.transformPosition(schnitt.right() + dx, schnitt.bottom() + dy, ecke);

            // Intersection of area and scissor; its right and bottom edges come from the second
            // transformed scissor corner.
            int sx = Math.max(flaeche.left(), sl);
            int sy = Math.max(flaeche.top(), so);
            int sr = Math.min(flaeche.right(), Math.round(ecke.x * s));
            int sb = Math.min(flaeche.bottom(), Math.round(ecke.y * s));

            /* Komplett weggeschnitten: nichts einreihen. */
            if (sr <= sx || sb <= sy)
            {
                return;
            }

            sichtbar = new ScreenRectangle(sx, sy, sr - sx, sb - sy);
        }

        WARTEND.add(new MiniaturZustand(zeichner, kontext, px1, py1, px2, py2, sichtbar, flaeche));
    }

    /**
     * Gibt alle gesammelten Vorschauen als ein Element in einer neuen Schicht ab.
     */
    public static void abgeben(UIContext kontext, int breite, int hoehe)
    {
        // With nothing queued, no stratum is opened and nothing is submitted.
        if (WARTEND.isEmpty())
        {
            return;
        }

        try
        {
            ScreenRectangle voll = new ScreenRectangle(0, 0, breite, hoehe);

            ((GuiGraphicsExtractorAccessor) kontext.batcher.getContext()).bbs$getGuiRenderState().nextStratum();

            // The list is copied because the finally block clears it, even when submission throws,
            // so no entry carries over into the next call.
            kontext.batcher.bildImBild(new MiniaturSammelZustand(new ArrayList<>(WARTEND), 0, 0, breite, hoehe, voll, voll));
        }
        finally
        {
            WARTEND.clear();
        }
    }
}
