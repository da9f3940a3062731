package braridor.bbs_mod.ui.framework.elements.utils;

import java.util.Deque;

import net.minecraft.client.gui.navigation.ScreenRectangle;

/**
 * Der leere Scherenschnitt: liefert ein 1x1-Ersatzgebiet fuer ein
 * Schnittgebiet, das sonst leer waere. Reine Rechnung.
 */
public final class LeererSchnitt
{
    /**
     * Der sichere Ersatz fuer einen Scherenschnitt, der leer waere.
     *
     * @param vorfahren die gespeicherten Gebiete der Vorfahren, neuestes vorn
     *                  (kann null sein) — der erste nicht leere wird genommen
     * @param x,y       die Ecke des angeforderten Gebiets
     * @param sw,sh     die Bildschirmmasse, auf die der 1x1-Punkt begrenzt wird
     */
    public static ScreenRectangle ersatzPunkt(Deque<ScreenRectangle> vorfahren, int x, int y, int sw, int sh)
    {
        if (vorfahren != null)
        {
            for (ScreenRectangle vorfahr : vorfahren)
            {
                // Ancestors with zero width or height are skipped. The first non-empty one from
                // the front wins, and only its top-left corner is used.
                if (vorfahr.width() > 0 && vorfahr.height() > 0)
                {
                    return new ScreenRectangle(vorfahr.left(), vorfahr.top(), 1, 1);
                }
            }
        }

        /* Kein passender Vorfahre: 1x1-Punkt an x/y, auf den Bildschirm
           begrenzt. */
        int px = Math.max(0, Math.min(x, Math.max(0, sw - 1)));
        // Clamped to 0..sh-1, or to 0 when sh is 0 or less. For example, y=500 and sh=480 give
        // py=479.
        int py = Math.max(0, Math.min(y, Math.max(0, sh - 1)));

        return new ScreenRectangle(px, py, 1, 1);
    }

    private LeererSchnitt()
    {}
}
