package braridor.bbs_mod.ui.utils;

import java.nio.ByteBuffer;
import java.util.Map;

import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.graphics.Framebuffer;
import braridor.bbs_mod.graphics.Messpunkt;
import braridor.bbs_mod.graphics.texture.Texture;
import braridor.bbs_mod.utils.Pair;

/**
 * Rein CPU-seitige Auswertung des Stencil-Ergebnisses: Region ausrechnen,
 * Rohpuffer durchsuchen, Treffer bestimmen. Das OpenGL-Lesen liegt in
 * {@link StencilLeser}.
 */
final class StencilAuswertung
{
    /**
     * Region um einen Punkt ausrechnen, jeweils am Rand der Textur begrenzt.
     * Ist der Bereich leer, kommt {@code null} zurück.
     *
     * Das Ergebnis enthält außerdem die Eingaben für {@link #auswerten} - es
     * reist deshalb zwischen Anfordern und Lesen mit.
     */
    static int[] region(Framebuffer framebuffer, int x, int y, int radius, int handleMax)
    {
        // The region is measured against the main texture, so x and y are in that texture's pixel
        // space.
        Texture texture = framebuffer.getMainTexture();

        // Each edge is clamped to the texture. For example, width 100, x = 2, radius 5 gives x0 =
        // 0, x1 = 7, w = 8.
        int x0 = Math.max(0, x - radius);
        int y0 = Math.max(0, y - radius);
        int x1 = Math.min(texture.width - 1, x + radius);
        int y1 = Math.min(texture.height - 1, y + radius);
        int w = x1 - x0 + 1;
        int h = y1 - y0 + 1;

        // Width or height drops to zero or below only when the whole square lies outside the
        // texture, e.g. x + radius < 0.
        if (w <= 0 || h <= 0)
        {
            return null;
        }

        // The layout is fixed: 0-3 region x0, y0, w, h; 4-5 point; 6 radius; 7 handleMax.
        // auswerten reads it by these indices.
        return new int[] {x0, y0, w, h, x, y, radius, handleMax};
    }

    /**
     * Rohpuffer durchsuchen und darin den Treffer bestimmen: erst das nächste
     * Gizmo im Radius, sonst der Eintrag direkt unter dem Mauszeiger, sonst
     * der nächste andere Eintrag im Radius.
     */
    static int auswerten(
        Framebuffer framebuffer, ByteBuffer daten,
        int[] lage, Map<Integer, Pair<Form, String>> karte
    )
    {
        int x0 = lage[0];
        int y0 = lage[1];
        int w = lage[2];
        int h = lage[3];
        int x = lage[4];
        int y = lage[5];
        int radius = lage[6];
        int handleMax = lage[7];

        // RGBA8 means 4 bytes per pixel, rows tightly packed from the region's origin.
        int needed = w * h * 4;

        if (Messpunkt.istAn())
        {
            /* Roh-Diagnose: kommt da überhaupt je etwas zurück? */
            float maxA = 0f, maxRGB = 0f;
            // This is the byte offset of the point inside the region. It is out of range when the
            // point itself was clamped away.
            int mitte = ((y - y0) * w + (x - x0)) * 4;
            for (int i = 0; i + 3 < needed; i += 4)
            {
                maxA = Math.max(maxA, (daten.get(i + 3) & 0xFF) / 255f);
                maxRGB = Math.max(maxRGB, Math.max((daten.get(i) & 0xFF) / 255f, Math.max((daten.get(i + 1) & 0xFF) / 255f, (daten.get(i + 2) & 0xFF) / 255f)));
            }

            Messpunkt.zaehle("stencil.roh", "maxAlpha=" + maxA + " maxRGB=" + maxRGB
                + " mitte=" + (mitte >= 0 && mitte + 3 < needed
                    ? ((daten.get(mitte) & 0xFF) / 255f) + "/" + ((daten.get(mitte + 1) & 0xFF) / 255f)
                        + "/" + ((daten.get(mitte + 2) & 0xFF) / 255f) + "/" + ((daten.get(mitte + 3) & 0xFF) / 255f)
                    : "ausserhalb")
                + " region=" + x0 + "," + y0 + " " + w + "x" + h);
        }

        /* Den Rohpuffer durchsuchen: das nächste Gizmo im Radius, der Eintrag
         * unter dem Mauszeiger und der nächste andere Eintrag im Radius. Die
         * ID steckt in RGB, Alpha markiert belegte Pixel. */
        int centerId = 0;
        int nearestHandle = 0;
        long nearestDist = Long.MAX_VALUE;
        int nearestAny = 0;
        long nearestAnyDist = Long.MAX_VALUE;
        // Squared distances avoid a square root. The long cast keeps radius * radius from
        // overflowing int.
        long radiusSq = (long) radius * radius;

        for (int py = 0; py < h; py++)
        {
            for (int px = 0; px < w; px++)
            {
                int base = (py * w + px) * 4;

                // Alpha 0 marks an empty pixel, whatever its RGB.
                if ((daten.get(base + 3) & 0xFF) < 1) continue;

                // The ID is 24 bits with R as the low byte. For example, R = 5, G = 1, B = 0 gives
                // 261.
                int id = (daten.get(base) & 0xFF)
                    | ((daten.get(base + 1) & 0xFF) << 8)
                    | ((daten.get(base + 2) & 0xFF) << 16);
                int fx = x0 + px;
                int fy = y0 + py;

                if (fx == x && fy == y) centerId = id;

                long dx = fx - x;
                long dy = fy - y;
                long dist = dx * dx + dy * dy;

                // IDs 1 to handleMax are gizmos. A gizmo outside the radius is ignored entirely
                // and never counts as an entry.
                if (id >= 1 && id <= handleMax)
                {
                    // The strict < keeps the first pixel found among equally distant ones.
                    if (dist <= radiusSq && dist < nearestDist)
                    {
                        nearestDist = dist;
                        nearestHandle = id;
                    }
                }
                else if (id != 0 && dist <= radiusSq && dist < nearestAnyDist)
                {
                    nearestAnyDist = dist;
                    nearestAny = id;
                }
            }
        }

        // 0 means no hit. A gizmo in the radius beats the pixel under the cursor, which beats the
        // nearest other entry.
        int index = nearestHandle != 0 ? nearestHandle : (centerId != 0 ? centerId : nearestAny);

        if (Messpunkt.istAn())
        {
            /* Was liegt überhaupt im Stencil - oder ist er überall leer? */
            int deckung = 0, maxId = 0;
            for (int py = 0; py < h; py++)
            {
                for (int px = 0; px < w; px++)
                {
                    int base = (py * w + px) * 4;
                    if ((daten.get(base + 3) & 0xFF) >= 1)
                    {
                        deckung++;
                        maxId = Math.max(maxId, (daten.get(base) & 0xFF) | ((daten.get(base + 1) & 0xFF) << 8) | ((daten.get(base + 2) & 0xFF) << 16));
                    }
                }
            }
            Texture t = framebuffer.getMainTexture();
            Messpunkt.zaehle("stencil.inhalt", "deckung=" + deckung + "/" + (w * h)
                + " maxId=" + maxId + " region=" + x0 + "," + y0 + " " + w + "x" + h
                + " textur=" + t.width + "x" + t.height);
        }

        if (Messpunkt.istAn())
        {
            var getroffen = karte.get(index);
            Messpunkt.zaehle("stencil.getroffen", "index=" + index
                + " knochen=" + (getroffen == null ? "NICHTS" : "'" + getroffen.b + "'")
                + " gizmoTreffer=" + nearestHandle + " mitte=" + centerId);
        }

        return index;
    }

    private StencilAuswertung()
    {}
}
