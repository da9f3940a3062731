package braridor.bbs_mod.ui.dashboard.panels;

import com.selladex.nano.NanoFlaeche;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.utils.icons.Icons;

/**
 * Topbar im Nano-Layout: links die Marke und die Menueleiste (File/Edit/Render/Window),
 * dahinter die Bereichs-Reiter auf der gleichen Zeile. Rechts in der Leiste der
 * Film-Umschalter, neuer Film, das Film-Menue und das Zahnrad (Setup). Alles vektorgezeichnet.
 */
public class UITopbarNano extends UIElement
{
    private final UIDashboardPanels panels;
    private final NanoFlaeche flaeche;

    /**
     * Die Bereichs-Leiste in ihrer festen Reihenfolge.
     */
    private static String[][] bereiche()
    {
        // Ein Eintrag ist {Schluessel, Anzeigename, Symbol-Name} - die Symbole malen NanoBilder oder NanoSymbole.
        return new String[][] {
            {"Films", "Film", "film"}, {"Model editor", "Models", "replay"}, {"Model blocks", "Blocks", "wuerfel"}, {"Particles", "Particles", "funken"},
            {"Texture manager", "Textures", "bild"}, {"Audio editor", "Audio", "ton"}, {"Morphing", "Morphing", "morph"}, {"Graphing calculator", "Graph", "kurve"}
        };
    }

    private final java.util.List<String> namen = new java.util.ArrayList<>();

    private int letzterAktiv = -2;
    private String letzterFilm = "";

    public UITopbarNano(UIDashboardPanels panels)
    {
        this.panels = panels;
        this.flaeche = new NanoFlaeche(this::zeichnen);
        this.flaeche.relative(this).x(0).y(0).w(1F).h(1F);

        this.add(this.flaeche);
    }

    /**
     * Setzt die Panel-Namen (kommen aus dem Dashboard) und malt die Leiste neu.
     *
     * @param namen Panel-Namen
     */
    public void namenLaden(java.util.List<String> namen)
    {
        this.namen.clear();
        this.namen.addAll(namen);

        this.flaeche.neuMalen();
    }

    private UIFilmPanel filmPanel()
    {
        return this.panels.panel instanceof UIFilmPanel ? (UIFilmPanel) this.panels.panel : null;
    }

    private String filmName()
    {
        UIFilmPanel panel = this.filmPanel();
        Film film = panel == null ? null : panel.getData();

        return film == null ? "" : film.getId();
    }

    @Override
    public void render(UIContext context)
    {
        // Repaints only when the active panel index or the film name changes. letzterAktiv starts
        // at -2, which indexOf never returns, so the first frame always paints.
        int aktiv = this.panels.panels.indexOf(this.panels.panel);
        String film = this.filmName();

        if (aktiv != this.letzterAktiv || !film.equals(this.letzterFilm))
        {
            this.letzterAktiv = aktiv;
            this.letzterFilm = film;
            this.flaeche.neuMalen();
        }

        super.render(context);
    }

    private void zeichnen(long vg, int b, int h, float mausX, float mausY, NanoFlaeche f)
    {
        float k = Math.max(1F, f.skala());

        com.selladex.nano.NanoStifte.flaeche(vg, 0, 0, b, h, 0, 0x161616);

        // rechts zuerst: Knoepfe und Film-Umschalter - deren linke Kante begrenzt die Reiter
        float rechtsGrenze = zeichneRechts(vg, b, h, mausX, mausY, f, k);
        float basis = h / 2F + 3.8F * k;

        // links: Marke und darauf sitzend die Menueleiste auf der gleichen Zeile
        com.selladex.nano.NanoStifte.text(vg, "bold", 11.5F * k, 9F * k, basis, 0xe8862d, "BBS", null);

        float x = 9F * k + com.selladex.nano.NanoDesign.breite("BBS", 11.5F * k) + 9F * k;

        for (String menue : new String[] {"File", "Edit", "Render", "Window"})
        {
            float mb = com.selladex.nano.NanoDesign.breite(menue, 10.5F * k) + 13F * k;
            // The hover key must match the zone id registered below, or the highlight never shows.
            boolean ueber = f.istHover("tbm" + menue);

            if (ueber)
            {
                com.selladex.nano.NanoStifte.widget(vg, x, 4F * k, mb, h - 8F * k, 4F * k, 0x3d3d3d, k);
            }

            com.selladex.nano.NanoStifte.text(vg, "sans", 10.5F * k, x + 6.5F * k, basis, ueber ? 0xe0e0e0 : 0x9c9c9c, menue, null);
            f.zone("tbm" + menue, x, 0F, mb, h, () -> this.oeffneMenue(menue));

            x += mb;
        }

        // Reiter: je Reiter ein Symbol und - wo Platz ist - der Name.
        // Reicht die Luft nicht mehr, faellt nur der Name weg, nicht das Symbol.
        x += 8F * k;

        int aktiv = this.panels.panels.indexOf(this.panels.panel);
        float reiterH = h - 4F * k;

        // ein Reiter behaelt seinen Namen, wenn er mit Text und alle folgenden als Symbol noch vor die Grenze passen
        boolean[] ohneTextJe = new boolean[this.namen.size()];
        float symbolRest = 0F;

        // Starts as the sum of every tab's icon-only width plus its 1-pixel gap. Tabs without an
        // icon count their full text width here, since they cannot shrink.
        for (int nr = 0; nr < this.plaetze(); nr++)
        {
            int i = this.reihenfolge(nr);

            // A fixed slot whose panel is not registered gives -1 and takes no space.
            if (i >= 0)
            {
                symbolRest += this.reiterBreite(vg, this.namen.get(i), true, k) + 1F * k;
            }
        }

        float lauf = x;

        for (int nr = 0; nr < this.plaetze(); nr++)
        {
            int i = this.reihenfolge(nr);

            if (i < 0)
            {
                continue;
            }

            // A tab keeps its name if its text width plus the icon width and gap of all later tabs
            // still fits before the limit. Example: limit 300, start 100, three tabs 80 wide with
            // text and 34 as icons, each with a 1-pixel gap, rest 105. Tab 1: 100+80+70=250 keeps
            // its text. Tab 2: 181+80+35=296 keeps its text. Tab 3: 262+80+0=342 shows its icon only.
            float mitText = this.reiterBreite(vg, this.namen.get(i), false, k);
            float alsSymbol = this.reiterBreite(vg, this.namen.get(i), true, k);

            symbolRest -= alsSymbol + 1F * k;
            ohneTextJe[i] = lauf + mitText + symbolRest > rechtsGrenze;
            lauf += (ohneTextJe[i] ? alsSymbol : mitText) + 1F * k;
        }

        for (int nr = 0; nr < this.plaetze(); nr++)
        {
            int i = this.reihenfolge(nr);

            if (i < 0)
            {
                continue;
            }

            String voll = this.namen.get(i);
            String[] eintrag = eintragZu(voll);
            String name = eintrag == null ? voll : eintrag[1];
            String symbol = eintrag == null ? "" : eintrag[2];
            boolean ohneText = ohneTextJe[i];
            float rb = this.reiterBreite(vg, voll, ohneText, k);
            boolean an = i == aktiv;
            // Hover is tested only on the lower tab strip, which is h minus 4 scaled pixels tall.
            boolean ueber = mausX >= x && mausX < x + rb && mausY >= h - reiterH && mausY < h;

            if (an)
            {
                // Reiterkarte: oben gerundet, unten bis an den Rand
                com.selladex.nano.NanoStifte.flaeche(vg, x, h - reiterH, rb, reiterH, 4F * k, 0x2b2b2b);
                // A square strip over the bottom 5 pixels hides the rounded lower corners, so the
                // active card meets the bottom edge.
                com.selladex.nano.NanoStifte.flaeche(vg, x, h - 5F * k, rb, 5F * k, 0F, 0x2b2b2b);
            }
            else if (ueber)
            {
                com.selladex.nano.NanoStifte.flaeche(vg, x, h - reiterH + 1F * k, rb, reiterH - 2F * k, 4F * k, 0x242424);
            }

            float textX = x + 11F * k;

            if (!symbol.isEmpty())
            {
                // erst das Bild versuchen, sonst das gezeichnete Symbol
                float grosse = 17F * k;

                // If the image call returns false, the vector-drawn symbol is used instead.
                if (!com.selladex.nano.NanoBilder.symbol(vg, symbol, x + 17F * k, h / 2F + 3.5F * k, grosse, an ? 1F : 0.75F, an))
                {
                    com.selladex.nano.NanoSymbole.symbol(vg, symbol, x + 17F * k, h / 2F + 3.5F * k, an ? 0xe8862d : 0x616161, k * 0.75F);
                }

                textX = x + 29F * k;
            }

            if (!ohneText)
            {
                com.selladex.nano.NanoStifte.text(vg, "sans", 11.5F * k, textX, basis, an ? 0xe0e0e0 : 0x9c9c9c, name, null);
            }

            int idx = i;

            // Index i in namen is used as an index into panels.panels; the bound check stops a
            // click from going past that list.
            f.zone("reiter" + i, x, 0F, rb, h, () ->
            {
                if (idx < this.panels.panels.size())
                {
                    this.panels.setPanel(this.panels.panels.get(idx));
                    this.flaeche.neuMalen();
                }
            });
            // Tabs are separated by a 1-pixel scaled gap.
            x += rb + 1F * k;
        }

        // zuletzt der faellige Tooltip
        com.selladex.nano.NanoBausteine.tooltip(vg, b, h, k, f.tooltipFaellig());
    }

    /**
     * Breite eines Reiters - nur Symbol oder mit Namen. Dient der Platzrechnung und der
     * Zeichnung zugleich.
     */
    private float reiterBreite(long vg, String voll, boolean nurSymbole, float k)
    {
        String[] eintrag = eintragZu(voll);
        String name = eintrag == null ? voll : eintrag[1];
        String symbol = eintrag == null ? "" : eintrag[2];

        if (nurSymbole && !symbol.isEmpty())
        {
            return 34F * k;
        }

        // Text is measured at the unscaled size and the whole sum is multiplied by k. Padding is
        // 22 without an icon and 40 with one, because text starts at 29 after the icon. Icon-only
        // width is 34.
        return (com.selladex.nano.NanoStifte.textBreite(vg, "sans", 11.5F, name) + (symbol.isEmpty() ? 22F : 40F)) * k;
    }

    /**
     * Zahnrad (Setup), Film-Menue, neuer Film und der Film-Umschalter, von rechts nach links.
     * Gibt die Grenze zurueck, bis zu der die Reiter noch passen.
     */
    private float zeichneRechts(long vg, int b, int h, float mausX, float mausY, NanoFlaeche f, float k)
    {
        UIFilmPanel panel = this.filmPanel();
        float knopf = 17F * k;
        // Buttons are centred vertically and placed from right to left, starting 8 in from the
        // right edge with a 2-pixel gap between them.
        float y = (h - knopf) / 2F;
        float x = b - 8F * k;

        x -= knopf;
        this.knopf(vg, f, "tbsetup", x, y, knopf, mausX, mausY, k, () ->
        {
            if (BBSModClient.getDashboard() != null)
            {
                BBSModClient.getDashboard().oeffneEinstellungen();
            }
        });
        com.selladex.nano.NanoSymbole.symbol(vg, "zahnrad", x + knopf / 2F, y + knopf / 2F, 0x9c9c9c, k * 0.85F);

        x -= knopf + 2F * k;
        this.knopf(vg, f, "tbmenue", x, y, knopf, mausX, mausY, k, () -> { if (panel != null) panel.oeffneFilmMenue(); });
        com.selladex.nano.NanoSymbole.symbol(vg, "menu", x + knopf / 2F, y + knopf / 2F, 0x9c9c9c, k * 0.85F);

        x -= knopf + 2F * k;
        this.knopf(vg, f, "tbneu", x, y, knopf, mausX, mausY, k, () -> { if (panel != null) panel.neuerFilm(); });
        com.selladex.nano.NanoSymbole.symbol(vg, "plus", x + knopf / 2F, y + knopf / 2F, 0x9c9c9c, k * 0.85F);

        // der Umschalter: Film-Symbol, Name und Dropdown-Pfeil - ein Klick klappt die Filmliste auf
        String film = this.filmName();

        if (film.isEmpty())
        {
            // Without a film there is no chip, and the limit sits 6 pixels left of the new-film
            // button.
            return x - 6F * k;
        }

        float chipH = 17F * k;
        float tb = com.selladex.nano.NanoDesign.breite(film, 10.5F * k);
        // Platz fuer das Symbol links und den Pfeil rechts
        float chipB = tb + 36F * k;

        x -= chipB + 4F * k;
        com.selladex.nano.NanoStifte.widget(vg, x, y, chipB, chipH, 4F * k, 0x3d3d3d, k);
        com.selladex.nano.NanoSymbole.symbol(vg, "film", x + 10F * k, y + chipH / 2F, 0x9c9c9c, k * 0.8F);
        // The name is centred between 18 from the left edge and 14 from the right edge. With k=1
        // and chipB=100, the centre is at x+52.
        com.selladex.nano.NanoStifte.textMitte(vg, "sans", 10.5F * k, x + (18F * k + chipB - 14F * k) / 2F, y + chipH / 2F, 0xe0e0e0, film);
        com.selladex.nano.NanoSymbole.pfeilAb(vg, x + chipB - 8F * k, y + chipH / 2F, 0x9c9c9c, k * 0.8F);
        f.zone("tbfilm", x, y, chipB, chipH, () -> { if (panel != null) this.filmListeAufklappen(panel); });

        return x - 6F * k;
    }

    /**
     * Klappt die Liste der Filme am Umschalter auf; klickt man einen, wird er geladen.
     * Das "All Films..." holt die volle Uebersicht.
     */
    private void filmListeAufklappen(UIFilmPanel panel)
    {
        // Read when the list opens; when no film is loaded it is null and no entry gets the
        // checkmark.
        String aktuell = panel.getData() == null ? null : panel.getData().getId();

        // die Namen kommen vom Repository, das Menue entsteht erst, wenn sie da sind
        panel.getType().getRepository().requestKeys((namen) ->
        {
            java.util.List<String> filme = new java.util.ArrayList<>(namen);

            // Null or blank names are dropped and the rest are sorted ignoring case; duplicates
            // stay.
            filme.removeIf((n) -> n == null || n.trim().isEmpty());
            filme.sort(String.CASE_INSENSITIVE_ORDER);

            this.getContext().replaceContextMenu((menu) ->
            {
                menu.gruppe(braridor.bbs_mod.l10n.keys.IKey.raw("Films"));

                for (String name : filme)
                {
                    boolean geladen = name.equals(aktuell);

                    menu.action(geladen ? Icons.CHECKMARK : Icons.FILM, braridor.bbs_mod.l10n.keys.IKey.raw(name), () -> panel.pickData(name));
                }

                menu.trenner();
                menu.action(Icons.ADD, braridor.bbs_mod.l10n.keys.IKey.raw("New Film..."), panel::neuerFilm);
                menu.action(Icons.MORE, braridor.bbs_mod.l10n.keys.IKey.raw("All Films..."), panel::openFilmListOverlay);
            });
        });
    }

    private void oeffneMenue(String name)
    {
        // Without a film panel, File offers only Preferences and the other menus stay empty.
        UIFilmPanel panel = this.panels.panel instanceof UIFilmPanel ? (UIFilmPanel) this.panels.panel : null;

        this.getContext().replaceContextMenu((menu) ->
        {
            switch (name)
            {
                case "File":
                    if (panel != null)
                    {
                        menu.gruppe(braridor.bbs_mod.l10n.keys.IKey.raw("Film"));
                        menu.action(Icons.ADD, braridor.bbs_mod.l10n.keys.IKey.raw("New Film"), panel::neuerFilm);
                        menu.action(Icons.FILM, braridor.bbs_mod.l10n.keys.IKey.raw("Open Film..."), panel::openFilmListOverlay);
                        menu.action(Icons.SAVED, braridor.bbs_mod.l10n.keys.IKey.raw("Save"), panel::forceSave).taste(braridor.bbs_mod.ui.Keys.SAVE);
                        menu.trenner();
                    }

                    menu.action(Icons.GEAR, braridor.bbs_mod.l10n.keys.IKey.raw("Preferences..."), () ->
                    {
                        if (BBSModClient.getDashboard() != null) BBSModClient.getDashboard().oeffneEinstellungen();
                    });
                    break;
                case "Edit":
                    if (panel != null)
                    {
                        menu.action(Icons.UNDO, braridor.bbs_mod.l10n.keys.IKey.raw("Undo"), panel::undo);
                        menu.action(Icons.REDO, braridor.bbs_mod.l10n.keys.IKey.raw("Redo"), panel::redo);
                    }
                    break;
                case "Render":
                    if (panel != null)
                    {
                        menu.action(Icons.SPHERE, braridor.bbs_mod.l10n.keys.IKey.raw("Render Animation"), braridor.bbs_mod.ui.film.UIRenderReiterNano::rendernStarten);
                    }

                    com.norraria.bbstools.client.ui.optimize.OptimizeMenuEintrag.anhaengen(menu, this.getContext());
                    break;
                case "Window":
                    if (panel != null)
                    {
                        menu.action(Icons.FULLSCREEN, braridor.bbs_mod.l10n.keys.IKey.raw("Toggle Viewport Fullscreen"), () -> panel.flaecheMaximieren("preview"));
                        menu.action(Icons.LAYOUT, braridor.bbs_mod.l10n.keys.IKey.raw("Layout Presets"), panel::openLayoutPresetsMenu);
                        menu.action(Icons.REFRESH, braridor.bbs_mod.l10n.keys.IKey.raw("Reset Layout"), panel::layoutZuruecksetzen);
                    }
                    break;
            }
        });
    }

    /**
     * Der Eintrag der Bereichs-Leiste zu einem Panel-Namen, oder null, wenn es keinen gibt.
     */
    private static String[] eintragZu(String voll)
    {
        for (String[] e : bereiche())
        {
            if (e[0].equals(voll))
            {
                return e;
            }
        }

        return null;
    }

    /**
     * Anzahl der Plaetze der Leiste: die festen und dahinter je ein Platz fuer jeden Namen.
     */
    private int plaetze()
    {
        return bereiche().length + this.namen.size();
    }

    /**
     * Welcher Eintrag steht auf Platz {@code nr} der Leiste - die benannten an ihrem Platz,
     * nachgewachsene in der Reihenfolge der Registrierung dahinter.
     *
     * @return Index in {@link #namen}, oder -1 wenn der Platz leer bleibt
     */
    private int reihenfolge(int nr)
    {
        // The first bereiche().length slots belong to fixed names, giving -1 when that panel is
        // not registered. Later slots take unlisted names in list order: with 8 fixed entries,
        // slot 9 gets the second unlisted name.
        if (nr < bereiche().length)
        {
            return this.namen.indexOf(bereiche()[nr][0]);
        }

        int uebrig = nr - bereiche().length;

        for (int i = 0; i < this.namen.size(); i++)
        {
            String n = this.namen.get(i);

            if (eintragZu(n) == null)
            {
                if (uebrig-- == 0)
                {
                    return i;
                }
            }
        }

        return -1;
    }

    private void knopf(long vg, NanoFlaeche f, String id, float x, float y, float gr, float mausX, float mausY, float k, Runnable tat)
    {
        if (mausX >= x && mausX < x + gr && mausY >= y && mausY < y + gr)
        {
            // The corner radius scales with button size against a base of 17; for the 17k buttons
            // here it is 4(k+0.01).
            com.selladex.nano.NanoStifte.widget(vg, x, y, gr, gr, 4F * (gr / 17F + 0.01F), 0x3d3d3d, k);
        }

        f.zone(id, x, y, gr, gr, tat);
    }
}
