package braridor.bbs_mod.ui.film.dock;

import java.util.Map;

import braridor.bbs_mod.settings.values.ui.EditorLayoutNode;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.utils.Area;

/**
 * Andockziele beim Ziehen eines Fensters: die Kante des Panels unter der Maus, an der das
 * Fenster angedockt wuerde, und die Vorschau dieser Haelfte des Panels.
 */
public final class DropZonen
{
    private static final int FARBE_FLAECHE = 0x402f7fff;
    private static final int FARBE_RAND = 0xcc2f7fff;

    private DropZonen()
    {}

    /**
     * Ein Andockziel: das Panel und die Kante ({@link EditorLayoutNode#EDGE_LEFT} bis
     * {@link EditorLayoutNode#EDGE_BOTTOM}).
     */
    public static class Ziel
    {
        public final String panelId;
        public final int zone;

        public Ziel(String panelId, int zone)
        {
            this.panelId = panelId;
            this.zone = zone;
        }
    }

    /**
     * Das Ziel unter der Maus: das erste Panel, das den Punkt enthaelt, mit der Kante, der er
     * (relativ zur Groesse des Panels) am naechsten liegt; null ausserhalb aller Panels.
     */
    public static Ziel finde(Map<String, Area> flaechen, int x, int y)
    {
        for (Map.Entry<String, Area> entry : flaechen.entrySet())
        {
            Area area = entry.getValue();

            if (area == null || area.w <= 0 || area.h <= 0 || !area.isInside(x, y))
            {
                continue;
            }

            float fx = (x - area.x) / (float) area.w;
            float fy = (y - area.y) / (float) area.h;
            float[] abstand = {fx, fy, 1F - fx, 1F - fy};
            int zone = EditorLayoutNode.EDGE_LEFT;

            for (int i = 1; i < abstand.length; i++)
            {
                if (abstand[i] < abstand[zone])
                {
                    zone = i;
                }
            }

            return new Ziel(entry.getKey(), zone);
        }

        return null;
    }

    /**
     * Zeichnet die Haelfte der Flaeche an der Kante {@code zone}, die das angedockte Fenster
     * einnaehme.
     */
    public static void zeichnen(UIContext context, Area area, int zone)
    {
        if (area == null)
        {
            return;
        }

        int x1 = area.x;
        int y1 = area.y;
        int x2 = area.ex();
        int y2 = area.ey();

        switch (zone)
        {
            case EditorLayoutNode.EDGE_LEFT -> x2 = area.mx();
            case EditorLayoutNode.EDGE_TOP -> y2 = area.my();
            case EditorLayoutNode.EDGE_RIGHT -> x1 = area.mx();
            default -> y1 = area.my();
        }

        context.batcher.box(x1, y1, x2, y2, FARBE_FLAECHE);
        context.batcher.outline(x1, y1, x2, y2, FARBE_RAND);
    }
}
