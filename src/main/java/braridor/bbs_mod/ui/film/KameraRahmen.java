/*
 * Draws a frame for the recording's aspect ratio over the editor preview: a 45 % black veil
 * outside the video rectangle and a half-transparent white 1-pixel outline around it. Nothing is
 * drawn if the size mode is 0, the camera preview setting is off, any size is zero or less, or the
 * rectangle reaches the area's left and top edges.
 */
package braridor.bbs_mod.ui.film;

import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.utils.Area;
import braridor.bbs_mod.utils.colors.Colors;
import braridor.bbs_mod.utils.joml.Vectors;

import org.joml.Vector2i;

/**
 * Rahmen der Aufnahme in der Editor-Vorschau: Schleier ausserhalb des
 * Bildraums und eine duenne Linie drumherum.
 */
public final class KameraRahmen
{
    /* Dunkelung ausserhalb des Bildraums */
    private static final float SCHLEIER = 0.45F;

    private KameraRahmen()
    {}

    public static void zeichnen(UIFilmPanel panel, UIContext context, Area area)
    {
        if (BBSSettings.editorPreviewSizeMode.get() == 0)
        {
            return;
        }

        if (!BBSSettings.recordingCameraPreview.get())
        {
            return;
        }

        int videoW = BBSSettings.videoWidth.get();
        int videoH = BBSSettings.videoHeight.get();

        if (videoW <= 0 || videoH <= 0 || area.w <= 0 || area.h <= 0)
        {
            return;
        }

        // The rectangle comes from Vectors.resize with the video aspect and is centred in the
        // area; for example, 800x450 in an 800x600 area gives x 0 and y 75.
        Vector2i groesse = Vectors.resize(videoW / (float) videoH, area.w, area.h);
        int x = area.mx() - groesse.x / 2;
        int y = area.my() - groesse.y / 2;
        int ex = x + groesse.x;
        int ey = y + groesse.y;

        /* Fuellt der Bildraum die Vorschau ganz aus, nichts zeichnen */
        if (x <= area.x && y <= area.y)
        {
            return;
        }

        int schleier = Colors.setA(0xff000000, SCHLEIER);

        // The top and bottom bands span the full width, and the side bands only span y to ey, so
        // no corner is darkened twice.
        if (y > area.y) context.batcher.box(area.x, area.y, area.ex(), y, schleier);
        if (ey < area.ey()) context.batcher.box(area.x, ey, area.ex(), area.ey(), schleier);
        if (x > area.x) context.batcher.box(area.x, y, x, ey, schleier);
        if (ex < area.ex()) context.batcher.box(ex, y, area.ex(), ey, schleier);

        int linie = Colors.setA(0xffffffff, 0.5F);

        // The four outline strips lie inside the rectangle's edges: top, bottom, left, then right.
        context.batcher.box(x, y, ex, y + 1, linie);
        context.batcher.box(x, ey - 1, ex, ey, linie);
        context.batcher.box(x, y, x + 1, ey, linie);
        context.batcher.box(ex - 1, y, ex, ey, linie);
    }
}
