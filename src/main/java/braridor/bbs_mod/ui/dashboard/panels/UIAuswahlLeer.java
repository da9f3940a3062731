package braridor.bbs_mod.ui.dashboard.panels;

import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.utils.Area;
import braridor.bbs_mod.ui.utils.icons.Icon;
import braridor.bbs_mod.utils.colors.Colors;

/**
 * Hinweis, wenn ein Panel leer ist: ein gedecktes Symbol, ein Titel und eine Hinweiszeile.
 * Zeichnet nur, wenn die Fläche wirklich leer und hoch genug ist.
 */
public class UIAuswahlLeer
{
    private static final int SYMBOL = Colors.setA(0xff9c9c9c, 0.22f);

    private static final int TITEL = 0xff9c9c9c;

    private static final int HINWEIS = 0xff616161;

    /**
     * Mit dem Standard-Titel und -Hinweis.
     */
    public static void zeichnen(UIContext context, Area flaeche, boolean leer, Icon symbol)
    {
        zeichnen(context, flaeche, leer, symbol, "Nothing here yet", "Use + above to create one");
    }

    /**
     * Mit eigenem Titel und eigener Hinweiszeile.
     */
    public static void zeichnen(UIContext context, Area flaeche, boolean leer, Icon symbol, String titel, String hinweis)
    {
        // Draws nothing when the panel has content or the area is under 44 pixels tall, so the
        // icon, title and hint never get squeezed into a small area.
        if (!leer || flaeche.h < 44)
        {
            return;
        }

        int mx = flaeche.mx();
        int my = flaeche.my();
        int zeile = context.batcher.getFont().getHeight();

        if (symbol != null)
        {
            // The icon sits one font line plus 12 above the centre, which keeps it clear of the
            // title.
            context.batcher.icon(symbol, SYMBOL, mx, my - zeile - 12, 0.5f, 0.5f);
        }

        // The title is centred by moving left half its width and sits just above the vertical
        // middle; the hint below it is offset one line plus 3.
        context.batcher.text(titel, mx - context.batcher.getFont().getWidth(titel) / 2, my - 2, TITEL);
        context.batcher.text(hinweis, mx - context.batcher.getFont().getWidth(hinweis) / 2, my + zeile + 3, HINWEIS);
    }
}
