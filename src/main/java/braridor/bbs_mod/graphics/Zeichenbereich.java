package braridor.bbs_mod.graphics;

import com.mojang.blaze3d.systems.RenderPass;

/**
 * Der Zeichenbereich, mit dem gerade ein eigener Weg zum Bild arbeitet.
 */
public final class Zeichenbereich
{
    private static RenderPass.RenderArea aktiv;
    private static volatile String letzteMeldung;

    /** Setzt den Bereich fuer das folgende Zeichnen. */
    public static void setzen(int x, int y, int breite, int hoehe)
    {
        aktiv = new RenderPass.RenderArea(x, y, breite, hoehe);
    }

    public static void freigeben()
    {
        aktiv = null;
    }

    /** Der Ausschnitt des laufenden Zeichnens, oder {@code null}. */
    public static RenderPass.RenderArea aktiv()
    {
        return aktiv;
    }

    /**
     * Schneidet einen Bereich auf das Zielbild zu und meldet jede
     * Anpassung einmal.
     *
     * {@code null}, wo nichts mehr zu zeichnen ist.
     */
    public static RenderPass.RenderArea begrenztAuf(RenderPass.RenderArea bereich, int zielBreite, int zielHoehe)
    {
        // A null area or a target without width or height leaves nothing to draw.
        if (bereich == null || zielBreite <= 0 || zielHoehe <= 0)
        {
            return null;
        }

        // Example: area (70,30,20,20) on an 80x40 target becomes (70,30,10,10).
        int x = Math.max(0, Math.min(bereich.x(), zielBreite));
        int y = Math.max(0, Math.min(bereich.y(), zielHoehe));
        int breite = Math.max(0, Math.min(bereich.x() + bereich.width(), zielBreite) - x);
        int hoehe = Math.max(0, Math.min(bereich.y() + bereich.height(), zielHoehe) - y);

        // An unchanged area returns the same instance and logs nothing.
        if (breite == bereich.width() && hoehe == bereich.height() && x == bereich.x() && y == bereich.y())
        {
            return bereich;
        }

        melden(bereich, zielBreite, zielHoehe);

        // A clipped area with no width or height gives null, but it is still logged above.
        return breite > 0 && hoehe > 0 ? new RenderPass.RenderArea(x, y, breite, hoehe) : null;
    }

    private static void melden(RenderPass.RenderArea bereich, int zielBreite, int zielHoehe)
    {
        String kennung = bereich.x() + "," + bereich.y() + "," + bereich.width() + "," + bereich.height() + " -> " + zielBreite + "x" + zielHoehe;

        // Only the last message is remembered, so two alternating mismatches are logged every
        // time.
        if (kennung.equals(letzteMeldung))
        {
            return;
        }

        letzteMeldung = kennung;
        System.out.println("[bbs] Zeichenbereich passt nicht zum Ziel: " + kennung + " -- zurechtgeschnitten. Siehe Zeichenbereich#begrenztAuf.");
    }

    private Zeichenbereich()
    {}
}
