/*
 * Draws the channel search field in the timeline header and builds the "Show" filter menu.
 * zeichnen sizes and draws the field on every frame and registers its click zone. It binds the
 * typing handler only when the surface changes. tippen edits the search text held in
 * ZeitleisteZweig, applies the bone filter again and asks the bound surface to repaint.
 * filterMenue reads the active filter from the film panel's replay editor and offers one entry per
 * filter id.
 */
package braridor.bbs_mod.ui.film;

import com.selladex.nano.NanoDesign;
import com.selladex.nano.NanoFlaeche;
import com.selladex.nano.NanoStifte;
import com.selladex.nano.NanoSymbole;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.film.replays.UIReplaysEditor;
import braridor.bbs_mod.ui.utils.icons.Icons;

/**
 * Kanal-Filter in der Kopfzeile: Eingabefeld zum Suchen + Ansicht-
 * Filter-Menue. Das Feld entfaellt bei weniger als 60 Einheiten Restbreite.
 */
final class KanalSuche
{
    /**
     * The surface the typing handler is bound to; it is static, so only the last surface passed in
     * gets handled and repainted.
     */
    private static NanoFlaeche angeschlossen;

    private KanalSuche()
    {}

    static void zeichnen(long vg, NanoFlaeche f, float kx, float rechts, float k, int modus)
    {
        // The width is at most 130k and limited by the space left before a 10k margin; with k=1
        // and kx=500, rechts=600 gives 90 and draws, while rechts=560 gives 50 and skips.
        float sw = Math.min(130 * k, rechts - 10 * k - kx);

        if (modus == 2 || sw < 60 * k)
        {
            return;
        }

        // Binding only on a change of surface keeps the handler from being added again on every
        // frame.
        if (angeschlossen != f)
        {
            angeschlossen = f;
            f.beimTippen(KanalSuche::tippen);
        }

        String text = ZeitleisteZweig.kanalSuche();
        boolean aktiv = "kanalsuche".equals(f.fokus());
        // Centres the 18k-high field in the 26k-high header.
        float sy = 26 * k / 2 - 9 * k;

        NanoStifte.widget(vg, kx, sy, sw, 18 * k, 4 * k, 0x3d3d3d, k);

        if (aktiv)
        {
            NanoStifte.rahmen(vg, kx, sy, sw, 18 * k, 4 * k, 0x4772b3);
        }

        NanoSymbole.symbol(vg, "suche", kx + 9 * k, 26 * k / 2, !aktiv && text.isEmpty() ? 0x9c9c9c : 0x4772b3, k);

        // The placeholder shows only when the field is empty and not focused; the grey colour
        // follows emptiness alone.
        String angezeigt = text.isEmpty() && !aktiv ? "Search\u2026" : text;

        NanoStifte.textInBox(vg, "sans", 11 * k, kx + 19 * k, 26 * k / 2, text.isEmpty() ? 0x9c9c9c : 0xe0e0e0, NanoDesign.kuerzen(angezeigt, sw - 27 * k, 11 * k));

        if (aktiv)
        {
            /* Einsetzmarke hinter dem Text */
            float cx = kx + 19 * k + NanoDesign.breite(text, 11 * k) + k;

            NanoStifte.widget(vg, cx, 26 * k / 2 - 6 * k, 1.5f * k, 12 * k, 0, 0x4772b3, k);
        }

        // The zone is registered again on every draw, and a click focuses the field by its id.
        f.zone("kanalsuche", kx, sy, sw, 18 * k, () -> f.setzeFokus("kanalsuche"), "Filter channels by name (Blender: Ctrl-F)", "");
    }

    /**
     * Ansicht-Filter-Menue "Show"; der aktive Filter traegt ein Haekchen.
     */
    static void filterMenue(UIZeitleisteNano kopf)
    {
        // Both a missing dashboard and a missing film panel make the menu a no-op.
        UIFilmPanel panel = BBSModClient.getDashboard() == null ? null : BBSModClient.getDashboard().getPanel(UIFilmPanel.class);

        if (panel == null || panel.replayEditor == null)
        {
            return;
        }

        UIReplaysEditor editor = panel.replayEditor;
        String aktiv = editor.aktiverFilter();

        kopf.getContext().replaceContextMenu((menu) ->
        {
            menu.gruppe(IKey.raw("Show"));

            // Each pair is a filter id passed to filterWaehlen and its menu label; the entry whose
            // id matches the active one gets the check mark.
            String[][] filter = {{"all", "All tracks"}, {"player", "Player channels"}, {"model", "Model channels"}, {"pose", "Pose channels"}, {"physics", "Physics channels"}, {"actions", "Action timeline"}};

            for (String[] e : filter)
            {
                String id = e[0];

                menu.action(id.equals(aktiv) ? Icons.CHECKMARK : Icons.FILTER, IKey.raw(e[1]), () ->
                {
                    editor.filterWaehlen(id);
                    // Rebuilds the header after the filter changes.
                    kopf.kopfNeu();
                });
            }
        });
    }

    /** Tastatureingabe ins fokussierte Suchfeld; Backspace loescht das letzte Zeichen. */
    private static void tippen(String fokusId, char c)
    {
        if (!"kanalsuche".equals(fokusId))
        {
            return;
        }

        String s = ZeitleisteZweig.kanalSuche();

        // Backspace on empty text leaves it empty; every other character, control characters
        // included, is appended.
        ZeitleisteZweig.kanalSuche(c == '\b' ? (s.isEmpty() ? s : s.substring(0, s.length() - 1)) : s + c);
        // The filter is applied again on each keystroke, so the channel list narrows as the user
        // types.
        ZeitleisteZweig.boneFilterAnwenden(BBSModClient.getDashboard() == null ? null : BBSModClient.getDashboard().getPanel(UIFilmPanel.class));

        if (angeschlossen != null)
        {
            angeschlossen.neuMalen();
        }
    }
}
