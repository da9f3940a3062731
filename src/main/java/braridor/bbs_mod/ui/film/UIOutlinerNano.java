/*
 * Paints an outliner panel onto a NanoFlaeche and turns its clicks, keys and typing into edits on
 * the film editor's replays. render calls auffrischen on every frame; auffrischen rebuilds the
 * rows through baumBauen, re-resolves the selected and active rows, and requests a repaint only
 * when the resulting signature differs from stand. zeichnen then draws from zeilen and registers
 * click zones whose callbacks change replays through filmPanel(). After a change, those callbacks
 * clear stand so that the next refresh repaints. The indices gewaehlt and aktivZeile point into
 * zeilen, so they are only valid until the next rebuild.
 */
package braridor.bbs_mod.ui.film;

import com.selladex.nano.NanoBausteine;
import com.selladex.nano.NanoDesign;
import com.selladex.nano.NanoFlaeche;
import com.selladex.nano.NanoStifte;
import com.selladex.nano.NanoSymbole;

import java.util.ArrayList;
import java.util.List;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.Keys;
import braridor.bbs_mod.ui.film.replays.UIReplayList;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.context.UIContextMenu;
import braridor.bbs_mod.ui.framework.elements.context.UISimpleContextMenu;
import braridor.bbs_mod.ui.utils.context.ContextAction;
import braridor.bbs_mod.ui.utils.icons.Icons;

/**
 * UIOutlinerNano — nano-vg draw of the outliner: header with an editor-type selector
 * ("Film tree / Replays only / Channels only"), a search field and an add-replay button,
 * a film\u2192replay tree with per-item mute and label colour stripe, and a footer stats line.
 * Hits route through the {@link NanoFlaeche}; the tree is rebuilt in {@link #auffrischen()}.
 */
public class UIOutlinerNano extends UIElement implements UISeitenleiste.Auffrischbar
{
    /**
     * Panel colours as 0xRRGGBB ints. The row highlights further down use their own ARGB literals,
     * which carry alpha in the top byte.
     */
    private static final int C_REGION = 0x242424;   // outliner panel background
    private static final int C_HEADER = 0x2b2b2b;   // toolbar
    private static final int C_EDITOR = 0x1d1d1d;   // editor body
    private static final int C_WIDGET = 0x3d3d3d;   // chip/dropdown fill
    private static final int C_FELD = 0x1a1a1a;     // input / field background
    private static final int C_TXT = 0xe0e0e0;      // text
    private static final int C_DIM = 0x9c9c9c;      // muted label/icon tint
    private static final int C_OFF = 0x616161;      // muted-item text
    private static final int C_LINIE = 0x303030;    // tree guide lines
    private static final int C_HOVER = 0x2a2a2a;    // row hover
    private static final int C_BLAU = 0x4772b3;     // selection / accent
    private static final int C_ROT = 0xe5484d;      // red accent

    private final NanoFlaeche flaeche;
    /**
     * Visible rows in display order. A row's index is both its zone id suffix ("zeile" + i) and
     * the value held in gewaehlt and aktivZeile.
     */
    private final List<Zeile> zeilen = new ArrayList<>();
    /**
     * Signature of the last painted state. Setting it to "" makes the next auffrischen see a
     * change and repaint.
     */
    private String stand = "";
    /**
     * Index into zeilen of the row the user selected, or -1 for none.
     */
    private int gewaehlt = -1;
    private int aktivZeile = -1;
    /**
     * Replay that was active at the previous refresh. When the active replay changes, the
     * selection jumps to its row.
     */
    private Replay letztesAktiv;
    private boolean klappeOffen;
    /**
     * Only modus 0 changes the rows, by adding the camera row. Modes 1 and 2 build the same rows
     * and differ only in the signature.
     */
    private int modus; // 0 Film tree · 1 Replays only · 2 Channels only
    /**
     * Filter text, edited only through tippen.
     */
    private String suche = "";

    /** One tree row: indent depth, icon key, label, right count, muted flag, backing replay. */
    private static final class Zeile
    {
        /**
         * 0 for the film row and 1 for its children. It sets how many guide lines are drawn and
         * picks bold text for depth 0.
         */
        final int tiefe;
        final String art; // film | kamera | replay
        final String name;
        /**
         * Text drawn at the right of the row. An empty string means no count is shown.
         */
        final String zaehler;
        /**
         * Draws the row muted. For replay rows it mirrors a disabled replay.
         */
        final boolean aus;
        final Replay replay; // replay rows only (selection / mute / label colour)

        Zeile(int tiefe, String art, String name, String zaehler, boolean aus, Replay replay)
        {
            this.tiefe = tiefe;
            this.art = art;
            this.name = name;
            this.zaehler = zaehler;
            this.aus = aus;
            this.replay = replay;
        }
    }

    public static UIElement neu()
    {
        return new UIOutlinerNano();
    }

    public UIOutlinerNano()
    {
        // Painting is delegated to zeichnen and key input to tippen. Zones are registered again on
        // every paint.
        this.flaeche = new NanoFlaeche(this::zeichnen);
        this.flaeche.beimTippen(this::tippen);

        // Right-click on a replay row: the replay list's context menu plus form and label actions.
        this.flaeche.beimRechtsklick((zonenId, pos) ->
        {
            // Only row zones open this menu, and their ids are "zeile" followed by the row index.
            if (!zonenId.startsWith("zeile")) return;

            // substring(5) strips the prefix, so "zeile3" gives index 3.
            int idx = Integer.parseInt(zonenId.substring(5));
            // An index past the current rows, or a film or camera row, yields null and the click
            // does nothing.
            Replay ziel = idx < this.zeilen.size() ? this.zeilen.get(idx).replay : null;
            UIFilmPanel panel = filmPanel();

            if (ziel == null || panel == null) return;

            UIReplayList liste = panel.replayEditor.replaysList.replays;

            // Points the replay list at this replay before its menu is created, the same order the
            // delete key relies on.
            liste.scrollToReplay(ziel);
            // Selects the clicked row and repaints at once, before the menu appears.
            this.gewaehlt = idx;
            this.flaeche.neuMalen();

            /* The replay list's own context menu for this replay. */
            UIContextMenu voll = liste.createContextMenu(this.getContext());

            // Only a UISimpleContextMenu gets the extra actions. Any other menu is shown as it is,
            // and a null menu shows nothing.
            if (voll instanceof UISimpleContextMenu simple)
            {
                /* Quick pose/edit access up top, then the label colours at the end. */
                simple.actions.getList().add(0, new ContextAction(Icons.POSE, IKey.raw("Pick form..."), () -> liste.openFormEditor(ziel.form, false, null)));
                simple.actions.getList().add(1, new ContextAction(Icons.EDIT, IKey.raw("Edit form..."), () -> liste.openFormEditor(ziel.form, true, null)));

                // Column 1 holds the RGB value. "None" is 0, which the row painter treats as
                // having no stripe.
                int[][] farben = new int[][] {
                    {0, 0}, {1, 0xe06a60}, {2, 0xd8a03f}, {3, 0xe3c56b},
                    {4, 0x8fce7a}, {5, 0x6fc1d8}, {6, 0x6b9bd8}, {7, 0xa987d6}, {8, 0xd687b8}};
                String[] namen = new String[] {"None", "Red", "Orange", "Yellow", "Green", "Cyan", "Blue", "Purple", "Pink"};

                // namen and farben are matched by position, and both have nine entries.
                for (int fi = 0; fi < farben.length; fi ++)
                {
                    // Copied into locals so each action captures its own colour rather than the
                    // loop variable.
                    int rgb = farben[fi][1];
                    String name = namen[fi];

                    simple.actions.getList().add(new ContextAction(Icons.MATERIAL, IKey.raw("Label: " + name), () ->
                    {
                        // When a replay has no labelColor, the action only rebuilds and repaints.
                        if (ziel.labelColor != null) ziel.labelColor.set(rgb);
                        this.stand = "";
                        this.auffrischen();
                        this.flaeche.neuMalen();
                    }));
                }

                // Called after the list has been extended so the menu picks up the added actions.
                simple.actions.update();
            }

            // Replaces whatever context menu is open with this one.
            if (voll != null) this.getContext().replaceContextMenu(voll);
        });

        /* Delete removes the replay of the selected row. */
        this.keys().register(Keys.DELETE, () ->
        {
            // Film and camera rows have no replay, so Delete does nothing while one of them is
            // selected.
            Replay ziel = this.gewaehlt >= 0 && this.gewaehlt < this.zeilen.size() ? this.zeilen.get(this.gewaehlt).replay : null;
            UIFilmPanel panel = filmPanel();

            if (ziel != null && panel != null)
            {
                // removeReplay takes no argument, so the list is first scrolled to the target
                // replay.
                panel.replayEditor.replaysList.replays.scrollToReplay(ziel);
                panel.replayEditor.replaysList.replays.removeReplay();
            }
        }).inside();

        // The surface always fills this element.
        this.flaeche.relative(this).x(0).y(0).w(1F).h(1F);
        this.add(this.flaeche);
        this.h(300);
    }

    /* ---------- tree build ---------- */

    /**
     * Typing sink for the {@code "suche"} field: printable chars are appended, '\b'
     * removes the last one, then the tree is rebuilt through {@link #auffrischen()}
     * (the filter is part of the rebuild signature).
     */
    private void tippen(String fokusId, char zeichen)
    {
        // Keys typed while another zone has focus are ignored.
        if (!"suche".equals(fokusId)) return;

        if (zeichen == '\b')
        {
            // A backspace on an empty filter does nothing.
            if (!this.suche.isEmpty()) this.suche = this.suche.substring(0, this.suche.length() - 1);
        }
        else
        {
            // Every character other than backspace is appended as given.
            this.suche += zeichen;
        }

        // The filter is part of the signature, but stand is cleared anyway so the repaint is
        // guaranteed.
        this.stand = "";
        this.auffrischen();
        this.flaeche.neuMalen();
    }

    /**
     * Returns null when there is no dashboard or the open panel is not a UIFilmPanel. Every caller
     * checks for null.
     */
    private static UIFilmPanel filmPanel()
    {
        /* The outliner acts on the film editor panel. */
        return BBSModClient.getDashboard() == null ? null : BBSModClient.getDashboard().panels.panel instanceof UIFilmPanel p ? p : null;
    }

    private static String replayName(Replay replay, int nummer)
    {
        String name = replay.getName();

        // The fallback name uses the 1-based position in the full list, so the third unnamed
        // replay is "replay 3" even when the filter hides the first two.
        return name == null || name.isEmpty() ? "replay " + nummer : name;
    }

    private String baumBauen()
    {
        // Cleared first, so the no-film early return leaves exactly one placeholder row.
        this.zeilen.clear();

        UIFilmPanel panel = filmPanel();
        Film film = panel == null ? null : panel.getData();

        if (film == null)
        {
            // A muted placeholder with no replay. Its fixed signature "leer" changes only when a
            // film appears.
            this.zeilen.add(new Zeile(0, "film", "No film loaded", "", true, null));

            return "leer";
        }

        // The signature starts with the id, mode and filter. For film "intro", modus 0 and filter
        // "ab" it begins "introm0sab".
        StringBuilder kennung = new StringBuilder(film.getId()).append('m').append(this.modus).append('s').append(this.suche);

        this.zeilen.add(new Zeile(0, "film", film.getId(), "", false, null));

        if (this.modus == 0)
        {
            int kameraClips = film.camera.get().size();

            // The count is pluralised, so 1 gives "1 clip" and 3 gives "3 clips".
            this.zeilen.add(new Zeile(1, "kamera", "Camera", kameraClips + (kameraClips == 1 ? " clip" : " clips"), false, null));
            // Adding the clip count to the signature makes adding or removing camera clips trigger
            // a repaint.
            kennung.append('|').append(kameraClips);
        }

        List<Replay> liste = film.replays.getList();
        // Filtering is a case-insensitive substring match on the displayed name.
        String filter = this.suche.toLowerCase();

        for (int i = 0; i < liste.size(); i ++)
        {
            Replay replay = liste.get(i);
            String name = replayName(replay, i + 1);

            // Skipped replays still advance i, so fallback names stay stable while filtering.
            if (!filter.isEmpty() && !name.toLowerCase().contains(filter)) continue;

            boolean aus = !replay.enabled.get();
            int kanaele = replay.keyframes.getAll().size();

            this.zeilen.add(new Zeile(1, "replay", name, kanaele + (kanaele == 1 ? " channel" : " channels"), aus, replay));
            // Each visible replay adds its name, + or - for enabled, its channel count and its
            // label colour. An enabled "Bob" with 2 channels and no label adds "|Bob+2c0", so only
            // changes to these values cause a repaint.
            kennung.append('|').append(name).append(aus ? '-' : '+').append(kanaele).append('c').append(replay.labelColor == null ? 0 : replay.labelColor.get());
        }

        return kennung.toString();
    }

    @Override
    public void auffrischen()
    {
        // The selection stays on the same row content across rebuilds, not on the old index.
        Zeile vorher = this.gewaehlt >= 0 && this.gewaehlt < this.zeilen.size() ? this.zeilen.get(this.gewaehlt) : null;
        // The previous row is captured before this call clears and refills zeilen.
        String jetzt = this.baumBauen();

        // Stays -1 if no row in the new list matches the old one.
        this.gewaehlt = -1;

        for (int i = 0; vorher != null && i < this.zeilen.size(); i ++)
        {
            Zeile z = this.zeilen.get(i);

            // Replay rows match by identity. Other rows match the first non-replay row of the same
            // kind, such as the camera row.
            if (vorher.replay != null ? z.replay == vorher.replay : z.replay == null && z.art.equals(vorher.art))
            {
                this.gewaehlt = i;

                break;
            }
        }

        /* Selection follows the replay that is active in the replay editor. */
        UIFilmPanel panel = filmPanel();
        // Null when there is no film panel or replay editor.
        Replay aktiv = panel == null || panel.replayEditor == null ? null : panel.replayEditor.getReplay();

        this.aktivZeile = -1;

        for (int i = 0; i < this.zeilen.size(); i ++)
        {
            // Stays -1 when there is no active replay or the filter hides it.
            if (aktiv != null && this.zeilen.get(i).replay == aktiv)
            {
                this.aktivZeile = i;

                break;
            }
        }

        // The selection follows the editor only when the active replay changes, so a selection on
        // another row otherwise survives. If the new active replay is filtered out, the selection
        // becomes -1.
        if (aktiv != this.letztesAktiv)
        {
            this.letztesAktiv = aktiv;
            this.gewaehlt = this.aktivZeile;
        }

        // Adding both indices to the signature means a change of selection alone also triggers a
        // repaint.
        jetzt += "#" + this.gewaehlt + "@" + this.aktivZeile;

        // render runs every frame, so this comparison is what limits repaints to actual changes.
        if (!jetzt.equals(this.stand))
        {
            this.stand = jetzt;
            this.flaeche.neuMalen();
        }
    }

    @Override
    public void render(UIContext context)
    {
        // Rebuilding before the children render keeps the surface's rows current for this frame.
        this.auffrischen();
        super.render(context);
    }

    /* ---------- nano draw + route ---------- */

    private void zeichnen(long vg, int b, int h, float mausX, float mausY, NanoFlaeche f)
    {
        // baumBauen always adds at least one row, so zeilen is empty only before the first
        // refresh.
        if (this.zeilen.isEmpty()) // first paint before auffrischen()
        {
            this.baumBauen();
        }

        /* Scale factor (at least 1) and the header / row heights. */
        final float k = Math.max(1F, f.skala());
        final float kopfH = 26F * k;
        final float zeileH = 20F * k;

        NanoStifte.flaeche(vg, 0, 0, b, h, 7F * k, C_REGION);
        // The toolbar is drawn with rounded corners, and the next call covers its bottom 7·k strip
        // so only the top corners stay round.
        NanoStifte.flaeche(vg, 0, 0, b, kopfH, 7F * k, C_HEADER); // toolbar (rounded top corners)
        NanoStifte.flaeche(vg, 0, kopfH - 7F * k, b, 7F * k, 0, C_HEADER); // square bottom-left/right of the toolbar

        /* Editor-type selector: a rounded chip with the outliner symbol and a dropdown arrow. */
        float ex = 6F * k;
        // Centres the 20·k chip in the 26·k toolbar, giving a top inset of 3·k.
        float ey = (kopfH - 20F * k) / 2F;

        NanoStifte.flaeche(vg, ex, ey, 30F * k, 20F * k, 4F * k, this.klappeOffen ? 0x4a4a4a : C_WIDGET);
        zeichneSymbol(vg, "outliner", ex + 9F * k, ey + 10F * k, C_TXT, k);
        zeichnePfeilAb(vg, ex + 23F * k, ey + 10F * k, C_DIM, k);
        f.zone("etyp", ex, ey, 30F * k, 20F * k, () ->
        {
            this.klappeOffen = !this.klappeOffen;
            this.flaeche.neuMalen();
        }, "Editor type", "");

        // On narrow widths the search field is left out, along with its zone, so it cannot be
        // focused.
        if (!NanoDesign.eng(b, k))
        {
            float sx = ex + 42F * k;
            // Leaves room for the plus button at b − 24·k. With b = 200 and k = 1, sx = 48 and sw
            // = 122.
            float sw = b - sx - 30F * k;
            boolean sucheAktiv = "suche".equals(f.fokus());

            NanoStifte.widget(vg, sx, kopfH / 2F - 9F * k, sw, 18F * k, 4F * k, C_FELD, k);

            if (sucheAktiv)
            {
                NanoStifte.rahmen(vg, sx, kopfH / 2F - 9F * k, sw, 18F * k, 4F * k, C_BLAU);
            }

            zeichneSymbol(vg, "suche", sx + 8F * k, kopfH / 2F, sucheAktiv ? C_BLAU : C_OFF, k);

            // The placeholder shows only when the field is empty and unfocused. The colour test
            // uses the real filter, so the placeholder is drawn dim.
            String angezeigt = this.suche.isEmpty() && !sucheAktiv ? "Search…" : this.suche;

            NanoStifte.textInBox(vg, "sans", 11F * k, sx + 18F * k, kopfH / 2F, this.suche.isEmpty() ? C_OFF : C_TXT, NanoDesign.kuerzen(angezeigt, sw - 26F * k, 11F * k));

            if (sucheAktiv)
            {
                // The caret is placed after the measured width of the full filter, not the
                // shortened text.
                float cx = sx + 18F * k + NanoDesign.breite(this.suche, 11F * k) + 1F * k;

                NanoStifte.widget(vg, cx, kopfH / 2F - 6F * k, 1.5F * k, 12F * k, 0F, C_BLAU, k);
            }

            /* Search = type-to-filter: click focuses, printable chars + backspace
             * re-filter via tippen(). */
            f.zone("suche", sx, kopfH / 2F - 9F * k, sw, 18F * k, () -> f.setzeFokus("suche"), "Filter replays by name", "");
        }

        /* Add-replay button (right). */
        float px = b - 24F * k;
        float py = (kopfH - 20F * k) / 2F;

        // The button background appears only while hovered, and the plus icon is always drawn.
        if (f.istHover("neu")) NanoStifte.widget(vg, px, py, 20F * k, 20F * k, 4F * k, C_WIDGET, k);

        NanoSymbole.symbol(vg, "plus", px + 10F * k, py + 10F * k, C_DIM, k * 0.85F);
        f.zone("neu", px, py, 20F * k, 20F * k, () ->
        {
            UIFilmPanel panel = filmPanel();

            if (panel != null && panel.replayEditor != null && panel.replayEditor.replaysList != null)
            {
                // The new replay shows up through the next auffrischen, since its signature gains
                // a row.
                panel.replayEditor.replaysList.replays.addReplay();
            }

            this.stand = "";
            this.flaeche.neuMalen();
        }, "Add a replay", "");

        /* Body */
        NanoStifte.flaeche(vg, 0, kopfH, b, h - kopfH, 0, C_EDITOR);

        float y = kopfH + 3F * k;
        // At least one row fits. With h = 300 and k = 1, y = 29 and 271 / 20 gives 13 rows.
        int passen = Math.max(1, (int) ((h - y) / zeileH));

        /* Scrolling: rows that don't fit scroll, the offset is clamped to the overflow. */
        int ersteZeile = Math.min((int) f.rollVersatz(), Math.max(0, this.zeilen.size() - passen));

        // The scroll limit is the same overflow. With 20 rows and 13 fitting it is 7.
        f.rollGrenze(Math.max(0, this.zeilen.size() - passen));

        for (int i = ersteZeile; i < this.zeilen.size(); i ++)
        {
            Zeile z = this.zeilen.get(i);

            // Stops at the first row that would run past the bottom edge.
            if (y + zeileH > h)
            {
                break;
            }

            // Only the vertical position is tested, once mausX is non-negative.
            boolean ueber = mausX >= 0 && mausY >= y && mausY < y + zeileH;
            boolean sel = i == this.gewaehlt;
            boolean ist = i == this.aktivZeile;

            /* Row background: selected and active, selected, active, or hovered. */
            if (sel && ist) NanoStifte.flaecheArgb(vg, 0, y, b, zeileH, 0, 0x8a5b8fd0);
            else if (sel) NanoStifte.flaecheArgb(vg, 0, y, b, zeileH, 0, 0x614772b3);
            else if (ist) NanoStifte.flaecheArgb(vg, 0, y, b, zeileH, 0, 0x2e4772b3);
            else if (ueber) NanoStifte.flaeche(vg, 0, y, b, zeileH, 0, C_HOVER);

            /* Label colour stripe (replay rows) + faint row wash. */
            if (z.replay != null && z.replay.labelColor != null && z.replay.labelColor.get() != 0)
            {
                int lf = z.replay.labelColor.get();

                // The same RGB gives a wash at alpha 0x24 across the row and an opaque 3·k stripe
                // at its left edge.
                NanoStifte.flaecheArgb(vg, 0, y, b, zeileH, 0, 0x24000000 | (lf & 0xffffff));
                NanoStifte.flaecheArgb(vg, 0, y, 3F * k, zeileH, 0, 0xff000000 | (lf & 0xffffff));
            }

            float x = 9F * k;

            // Draws one vertical guide line per depth level, stepping 12·k to the right each time.
            for (int t = 0; t < z.tiefe; t++)
            {
                float lx = x + 5F * k;

                NanoStifte.linie(vg, lx, y, lx, y + zeileH, 1F * k, C_LINIE);
                x += 12F * k;
            }

            // A muted row keeps its muted colours even when selected.
            int farbeText = z.aus ? C_OFF : sel ? 0xffffff : C_TXT;
            int farbeIkon = z.aus ? C_OFF : sel ? 0xe9f0fa : C_DIM;

            zeichneSymbol(vg, z.art, x + 7F * k, y + zeileH / 2F, farbeIkon, k);
            x += 18F * k;

            /* Mute button sized first; the count shows only when it still fits, and the
             * name is ellipsized to the remaining width. */
            float augeB = b > 90F * k ? 20F * k : 0F;
            float zw = 0F;
            boolean zeigeZaehler = false;

            if (!z.zaehler.isEmpty())
            {
                zw = NanoDesign.breite(z.zaehler, 10F * k) + 8F * k;
                // The count is shown only when more than 46·k would remain for the name. Otherwise
                // its width is given back to the name.
                zeigeZaehler = b - x - augeB - zw > 46F * k;

                if (!zeigeZaehler) zw = 0F;
            }

            // The name gets the width left after the icon, eye and count, less a 4·k margin.
            float platz = b - x - augeB - zw - 4F * k;

            NanoStifte.textInBox(vg, z.tiefe == 0 ? "bold" : "sans", 12F * k, x, y + zeileH / 2F, farbeText, NanoDesign.kuerzen(z.name, platz, 12F * k));

            if (zeigeZaehler)
            {
                NanoStifte.textInBox(vg, "sans", 10F * k, b - augeB - zw + 4F * k, y + zeileH / 2F, sel ? 0xb9cce9 : C_OFF, z.zaehler);
            }

            if (augeB > 0)
            {
                zeichneSymbol(vg, z.aus ? "auge-aus" : "auge", b - 11F * k, y + zeileH / 2F, z.aus ? C_OFF : farbeIkon, k);
            }

            /* Click: toggle mute on the button, else select + open the replay editor. */
            final int idx = i;
            final Replay ziel = z.replay;
            // The mute hit area spans at least 34·k from the right edge, wider than the 20·k eye.
            // With b = 200 and k = 1, clicks at x ≥ 166 toggle mute.
            final float augeAb = b - Math.max(augeB, 34F * k);

            f.zone("zeile" + i, 0, y, b, zeileH, () ->
            {
                // Film and camera rows have no replay, so a click on them only selects.
                if (ziel != null && augeB > 0 && f.letzterKlickX() >= augeAb)
                {
                    // Flipping enabled changes the row's +/- in the signature, so the refresh that
                    // follows repaints.
                    ziel.enabled.set(!ziel.enabled.get());
                    this.stand = "";
                    this.auffrischen();
                    this.flaeche.neuMalen();

                    return;
                }

                // On the next refresh the active replay has changed, so gewaehlt is reset to that
                // replay's row anyway.
                this.gewaehlt = idx;

                UIFilmPanel panel = filmPanel();

                if (ziel != null && panel != null && panel.replayEditor != null)
                {
                    panel.replayEditor.setReplay(ziel);
                }

                this.flaeche.neuMalen();
            });

            y += zeileH;
        }

        /* Editor-type menu, rendered after the rows so it floats on top; a pick
         * closes the dropdown, switches the mode and rebuilds. */
        if (this.klappeOffen)
        {
            String[][] eintraege = new String[][] {
                {"outliner", "Film tree"},
                {"replay", "Replays only"},
                {"dopesheet", "Channels only"}
            };

            NanoBausteine.editorKlappe(vg, f, 6F * k, kopfH + 2F * k, k, eintraege, this.modus, (wahl) ->
            {
                this.modus = wahl;
                this.klappeOffen = false;
                this.stand = "";
                this.auffrischen();
                this.flaeche.neuMalen();
            });

            return;
        }

        /* Footer stats: all rows except the film row (and the camera row in film-tree mode). */
        if (this.zeilen.size() > 1 && h - y > 22F * k)
        {
            // Subtracts the film row, plus the camera row in mode 0, so only visible replays are
            // counted. The single-row no-film state never reaches here.
            int anzahl = this.zeilen.size() - (this.modus == 0 ? 2 : 1);

            NanoStifte.text(vg, "sans", 10F * k, 9F * k, h - 7F * k, C_OFF, anzahl + (anzahl == 1 ? " replay" : " replays"), null);
        }

        // Drawn last so the tooltip sits above everything else.
        NanoBausteine.tooltip(vg, b, h, k, f.tooltipFaellig());
    }

    /** Clip a string with an ellipsis to fit a pixel width. */
    private static String kuerzen(String text, float platz, float groesse)
    {
        /* ~0.52 x font-size as a rough average glyph advance. */
        float je = groesse * 0.52F;
        // With platz 60 and size 10, each glyph is about 5.2 wide, so 11 characters fit. A
        // 20-character text then becomes its first 10 characters plus an ellipsis.
        int passt = (int) (platz / je);

        // The text is returned unchanged when it already fits, or when fewer than two characters
        // would fit.
        if (passt >= text.length() || passt < 2)
        {
            return text;
        }

        return text.substring(0, Math.max(1, passt - 1)) + "…";
    }

    private static void zeichneSymbol(long vg, String art, float cx, float cy, int farbe, float k)
    {
        // Any kind without a case here, such as "dopesheet", falls to the default dot.
        switch (art)
        {
            case "film" ->
            {
                /* Film frame with sprocket notches. */
                NanoStifte.rahmen(vg, cx - 7F * k, cy - 5F * k, 14F * k, 10F * k, 1.5F * k, farbe);
                NanoStifte.linie(vg, cx - 7F * k, cy - 1.5F * k, cx + 7F * k, cy - 1.5F * k, 1F * k, farbe);
                NanoStifte.linie(vg, cx - 3.5F * k, cy - 5F * k, cx - 4.5F * k, cy - 1.5F * k, 1F * k, farbe);
                NanoStifte.linie(vg, cx + 0.5F * k, cy - 5F * k, cx - 0.5F * k, cy - 1.5F * k, 1F * k, farbe);
            }
            case "kamera" ->
            {
                NanoStifte.rahmen(vg, cx - 7F * k, cy - 3.5F * k, 9F * k, 7F * k, 1.5F * k, farbe);
                NanoStifte.dreieck(vg, cx + 2.5F * k, cy, cx + 7F * k, cy - 3.5F * k, cx + 7F * k, cy + 3.5F * k, farbe);
                NanoStifte.kreis(vg, cx - 4.5F * k, cy - 5.5F * k, 1.6F * k, farbe);
                NanoStifte.kreis(vg, cx - 1F * k, cy - 5.5F * k, 1.6F * k, farbe);
            }
            case "replay" ->
            {
                /* Stick figure. */
                NanoStifte.kreis(vg, cx, cy - 4.5F * k, 1.8F * k, farbe);
                NanoStifte.linie(vg, cx, cy - 2.5F * k, cx, cy + 1F * k, 1.3F * k, farbe);
                NanoStifte.linie(vg, cx - 3.2F * k, cy - 1F * k, cx + 3.2F * k, cy - 1F * k, 1.3F * k, farbe);
                NanoStifte.linie(vg, cx, cy + 1F * k, cx - 2.4F * k, cy + 5F * k, 1.3F * k, farbe);
                NanoStifte.linie(vg, cx, cy + 1F * k, cx + 2.4F * k, cy + 5F * k, 1.3F * k, farbe);
            }
            case "outliner" ->
            {
                /* Root node with two indented children and a connecting guide line. */
                NanoStifte.kreis(vg, cx - 4F * k, cy - 4F * k, 1.4F * k, farbe);
                NanoStifte.linie(vg, cx - 1.5F * k, cy - 4F * k, cx + 5F * k, cy - 4F * k, 1.2F * k, farbe);
                NanoStifte.kreis(vg, cx, cy, 1.4F * k, farbe);
                NanoStifte.linie(vg, cx + 2.5F * k, cy, cx + 5F * k, cy, 1.2F * k, farbe);
                NanoStifte.kreis(vg, cx, cy + 4F * k, 1.4F * k, farbe);
                NanoStifte.linie(vg, cx + 2.5F * k, cy + 4F * k, cx + 5F * k, cy + 4F * k, 1.2F * k, farbe);
                NanoStifte.linie(vg, cx - 4F * k, cy - 2.6F * k, cx - 4F * k, cy + 4F * k, 1.2F * k, farbe);
            }
            case "suche" ->
            {
                NanoStifte.rahmen(vg, cx - 4F * k, cy - 4F * k, 7F * k, 7F * k, 3.5F * k, farbe);
                NanoStifte.linie(vg, cx + 2.6F * k, cy + 2.6F * k, cx + 5F * k, cy + 5F * k, 1.2F * k, farbe);
            }
            case "auge" ->
            {
                NanoStifte.kreis(vg, cx, cy, 2.2F * k, farbe);
                NanoStifte.rahmen(vg, cx - 6F * k, cy - 3.4F * k, 12F * k, 6.8F * k, 3.4F * k, farbe);
            }
            case "auge-aus" ->
            {
                NanoStifte.rahmen(vg, cx - 6F * k, cy - 3.4F * k, 12F * k, 6.8F * k, 3.4F * k, farbe);
                NanoStifte.linie(vg, cx - 5F * k, cy + 4F * k, cx + 5F * k, cy - 4F * k, 1.3F * k, farbe);
            }
            default -> NanoStifte.kreis(vg, cx, cy, 2F * k, farbe);
        }
    }

    /** A small downward chevron used as the dropdown arrow. */
    private static void zeichnePfeilAb(long vg, float cx, float cy, int farbe, float k)
    {
        // Two strokes meet at (cx, cy + 1.5·k), forming a 6·k-wide chevron.
        NanoStifte.linie(vg, cx - 3F * k, cy - 1.5F * k, cx, cy + 1.5F * k, 1.2F * k, farbe);
        NanoStifte.linie(vg, cx, cy + 1.5F * k, cx + 3F * k, cy - 1.5F * k, 1.2F * k, farbe);
    }
}
