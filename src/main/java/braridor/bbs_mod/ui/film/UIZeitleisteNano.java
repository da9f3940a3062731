/*
 * Draws the film timeline's header bar and left channel column onto a NanoFlaeche, whose paint
 * callback is zeichnen. Each render first calls auffrischen, which rebuilds the row list and a
 * state key; it asks for a repaint only when that key changes. While painting, every button
 * registers a click zone. Those actions change the cursor, markers, keyframes, loop range or mode,
 * then clear the key and repaint. The film panel is looked up from the dashboard on every use, so
 * each path copes with a missing panel or film. The visible time range is a separate pair of
 * fields that the pan and zoom handlers move.
 */
package braridor.bbs_mod.ui.film;

import com.selladex.nano.NanoBausteine;
import com.selladex.nano.NanoDesign;
import com.selladex.nano.NanoFlaeche;
import com.selladex.nano.NanoStifte;
import com.selladex.nano.NanoSymbole;

import java.lang.reflect.Field;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.markers.Marker;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.Keys;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.utils.keys.KeyCombo;
import braridor.bbs_mod.utils.clips.Clip;
import braridor.bbs_mod.utils.keyframes.Keyframe;
import braridor.bbs_mod.utils.keyframes.KeyframeChannel;

/**
 * Nano-drawn timeline: header with editor type selector, transport and
 * marker/loop controls, plus a channel column for the camera clip layers.
 */
public class UIZeitleisteNano extends UIElement implements UISeitenleiste.Auffrischbar
{
    /**
     * Drawing surface that fills this element; neuMalen on it schedules the next call to zeichnen.
     */
    private final NanoFlaeche flaeche;
    /**
     * Last key returned by spurenBauen. That method never returns an empty string: it returns
     * either "leer" or a key containing 'd' and '@'. So resetting this to "" guarantees that the
     * next auffrischen sees a change and repaints.
     */
    private String stand = "";
    /**
     * Index into spuren for the selected track, -1 for none; every reader checks it against the
     * list size before use.
     */
    private int gewaehlteSpur = -1;
    /**
     * Visible time range in ticks. While sichtBis is not greater than sichtVon, von and spanne
     * fall back to starting at 0 and spanning the whole duration.
     */
    private float sichtVon;
    private float sichtBis;

    /**
     * What the body shows: 0 = Dope Sheet, 1 = Animated only,
     * 2 = Camera clips.
     */
    public int modus = 2;

    /**
     * Rows for the current film, cleared and refilled by each spurenBauen call.
     */
    private final java.util.List<ZeitleisteSpuren.Zeile> spuren = new java.util.ArrayList<>();
    /**
     * Created lazily once a film is present and kept across rebuilds, then handed to
     * ZeitleisteSpuren.bauen together with the film.
     */
    private java.util.Map<String, Boolean> offen;
    /**
     * Keeps the loop button's click sequence between frames, because schleife runs on every paint.
     */
    private final ZeitleisteZweig.LoopInput loopInput = new ZeitleisteZweig.LoopInput();

    public static UIElement neu()
    {
        return new UIZeitleisteNano();
    }

    public UIZeitleisteNano()
    {
        // Painting is routed through zeichnen, and the surface is sized to cover this whole
        // element.
        flaeche = new NanoFlaeche(this::zeichnen);
        flaeche.relative(this).x(0).y(0).w(1F).h(1F);
        this.add(flaeche);

        this.h(240);
    }

    private static UIFilmPanel filmPanel()
    {
        // Returns the dashboard's active panel only when it is a UIFilmPanel, otherwise null.
        return BBSModClient.getDashboard() == null ? null : BBSModClient.getDashboard().panels.panel instanceof UIFilmPanel p ? p : null;
    }

    private String spurenBauen()
    {
        this.spuren.clear();

        UIFilmPanel panel = filmPanel();
        Film film = panel == null ? null : panel.getData();
        Replay gewaehlt = panel != null && panel.replayEditor != null ? panel.replayEditor.getReplay() : null;

        if (film == null)
        {
            // Without a film the rows stay empty, so zeichnen retries the rebuild on each paint.
            return "leer";
        }

        if (this.offen == null)
        {
            this.offen = new java.util.HashMap<>();
        }

        // Mode 1 sets the first flag and mode 2 the second; Dope Sheet (0) passes both as false.
        this.spuren.addAll(ZeitleisteSpuren.bauen(film, gewaehlt,
            this.offen,
            this.modus == 1, this.modus == 2
        ));

        StringBuilder kennung = new StringBuilder(film.getId()).append('d').append(film.camera.calculateDuration());

        for (ZeitleisteSpuren.Zeile z : this.spuren)
        {
            kennung.append('|').append(z.ebene).append(z.name).append(z.zaehler).append(z.auf ? '+' : '-');
        }

        // panel cannot be null here, because film is non-null only when a panel exists.
        return kennung.append('@').append(panel.getCursor()).append('m').append(this.modus).append('a').append(braridor.bbs_mod.ui.film.FilmAutoKey.isEnabled()).toString();
    }

    @Override
    public void auffrischen()
    {
        String jetzt = this.spurenBauen();

        // An unchanged key means no repaint request, so steady frames cost only the key rebuild.
        if (!jetzt.equals(this.stand))
        {
            this.stand = jetzt;
            this.flaeche.neuMalen();
        }
    }

    @Override
    public void render(UIContext context)
    {
        // Refreshes before drawing the children, so the surface paints with rows that are up to
        // date.
        this.auffrischen();
        super.render(context);
    }

    /* ---- time range (view) ---- */

    private float von(int dauer)
    {
        // dauer is not used; with no range set the view starts at tick 0.
        return this.sichtBis > this.sichtVon ? this.sichtVon : 0F;
    }

    private float spanne(int dauer)
    {
        // Falls back to at least 1 tick, so a zero-length film still yields a positive width.
        return this.sichtBis > this.sichtVon ? this.sichtBis - this.sichtVon : Math.max(1, dauer);
    }

    /**
     * Moves the window by ticks and keeps its width. With dauer 100 and width 40, the start is
     * clamped to between -20 and max(0, 60) + 20 = 80.
     */
    public void zeitSchwenken(float ticks, int dauer)
    {
        float breite = this.spanne(dauer);
        float neu = this.von(dauer) + ticks;
        /* allow scrolling at most half the visible range past either end */
        float spielraum = breite * 0.5F;
        neu = Math.max(-spielraum, Math.min(Math.max(0F, dauer - breite) + spielraum, neu));

        this.sichtVon = neu;
        this.sichtBis = neu + breite;
        // The view range is not part of the key, so the key must be reset by hand or auffrischen
        // would not notice the pan.
        this.stand = "";
        this.flaeche.neuMalen();
    }

    /**
     * Keeps the centre and scales the width by faktor, clamped to between 4 ticks and dauer. From
     * 0..100 with faktor 0.5, the centre is 50, the width 50 and the view 25..75. A start below 0
     * is pinned to 0, which moves the centre right.
     */
    public void zeitZoomen(float faktor, int dauer)
    {
        float mitte = this.von(dauer) + this.spanne(dauer) / 2F;
        float breite = Math.max(4F, Math.min(dauer, this.spanne(dauer) * faktor));

        this.sichtVon = Math.max(0F, mitte - breite / 2F);
        this.sichtBis = this.sichtVon + breite;
        this.stand = "";
        this.flaeche.neuMalen();
    }

    /** Channel column: one row per camera clip layer with its clip count. */
    private void kanalspalte(long vg, NanoFlaeche f, int b, int h, float k)
    {
        /* not drawn while the replay editor is visible */
        UIFilmPanel oben_panel = filmPanel();

        // The column is hidden while the replay editor is shown.
        if (oben_panel != null && oben_panel.replayEditor != null && oben_panel.replayEditor.isVisible())
        {
            return;
        }

        // Header height 26, column width 105 and ruler height 20, all scaled by k.
        float oben = 26 * k;
        float breite = 105 * k;
        float linealH = 20 * k;

        NanoStifte.flaeche(vg, 0, oben, breite, h - oben, 0, 0x191919);
        NanoStifte.linie(vg, breite, oben, breite, h, 1 * k, 0x0D0D0D);
        NanoStifte.text(vg, "sans", 9.5F * k, 8 * k, oben + 13 * k, 0x616161, "CHANNELS", null);

        UIFilmPanel panel = filmPanel();

        if (panel == null || panel.getData() == null)
        {
            return;
        }

        UIClips spuren = panel.cameraEditor.clips;
        int ebenen = spuren.layers;
        int belegteEbenen = 0;

        // First pass counts the layers holding at least one clip. When only one layer is used, its
        // label drops the number.
        for (int e = 0; e < ebenen; e++)
        {
            for (Clip c : panel.getData().camera.get())
            {
                if (c.layer.get() == e)
                {
                    belegteEbenen += 1;
                    break;
                }
            }
        }

        // Second pass labels each layer with a running index among used layers. If layers 0 and 2
        // hold clips and layer 1 is empty, the labels are "Camera 1", "—", "Camera 2". belegt
        // counts before the visibility skip, so numbers stay stable while rows scroll.
        float zeileH = spuren.getLayerHeight() * k;
        int belegt = 0;

        for (int e = 0; e < ebenen; e++)
        {
            int n = 0;

            for (Clip c : panel.getData().camera.get())
            {
                if (c.layer.get() == e)
                {
                    n += 1;
                }
            }

            if (n > 0)
            {
                belegt += 1;
            }

            // Subtracting this element's area.y gives a position relative to the timeline top,
            // which is then scaled by k into surface units.
            float y = (spuren.toLayerY(e) - area.y) * k;

            // Rows that overlap the header plus ruler or the bottom edge are skipped whole, not
            // clipped.
            if (y < oben + linealH || y + zeileH > h)
            {
                continue;
            }

            if (n > 0)
            {
                NanoSymbole.symbol(vg, "kamera", 12 * k, y + zeileH / 2F, 0x7CBF6B, k * 0.7F);
                NanoStifte.textInBox(vg, "sans", 10 * k, 22 * k, y + zeileH / 2F, 0x7CBF6B, belegteEbenen == 1 ? "Camera" : "Camera " + belegt);
                NanoStifte.textInBox(vg, "sans", 9 * k, breite - 8 * k, y + zeileH / 2F, 0x616161, "" + n);
            }
            else
            {
                NanoStifte.textInBox(vg, "sans", 10 * k, 22 * k, y + zeileH / 2F, 0x616161, "—");
            }
        }
    }

    private void modusMenue()
    {
        // Offers the three body modes, with a checkmark on the current one. Choosing one sets
        // modus, refreshes and passes the choice to ZeitleisteZweig.anwenden.
        this.getContext().replaceContextMenu((menu) ->
        {
            menu.gruppe(IKey.raw("Editor"));

            String[][] eintraege = {{"Dope Sheet", "0"}, {"Animated only", "1"}, {"Camera clips", "2"}};

            for (String[] e : eintraege)
            {
                // Parsed into a local int so that each action lambda captures its own mode value.
                int wahl = Integer.parseInt(e[1]);

                menu.action(this.modus == wahl ? braridor.bbs_mod.ui.utils.icons.Icons.CHECKMARK : braridor.bbs_mod.ui.utils.icons.Icons.GRAPH, IKey.raw(e[0]), () ->
                {
                    this.modus = wahl;
                    this.auffrischen();
                    ZeitleisteZweig.anwenden(filmPanel(), wahl);
                });
            }
        });
    }

    /**
     * Replay mode: funnel button that opens the channel filter menu. Only
     * drawn while the replay editor is visible and there is room for it.
     */
    private float kanalfilter(long vg, NanoFlaeche f, float kx, float grenze, float k)
    {
        UIFilmPanel panel = filmPanel();

        // Returns kx unchanged when the replay editor is hidden or the 22k button plus a 6k margin
        // would cross grenze.
        if (panel == null || panel.replayEditor == null || !panel.replayEditor.isVisible() || kx + 22 * k > grenze - 6 * k)
        {
            return kx;
        }

        // Lit whenever the active filter is anything other than "all".
        boolean an = !"all".equals(panel.replayEditor.aktiverFilter());
        // Top offset that centres a 20k-high button in the 26k header, which is 3k.
        float y = (26 * k - 20 * k) / 2F;

        if (an)
        {
            NanoStifte.widget(vg, kx, y, 22 * k, 20 * k, 4 * k, 0x4772B3, k);
        }
        else if (f.istHover("kf-trichter"))
        {
            NanoStifte.widget(vg, kx, y, 22 * k, 20 * k, 4 * k, 0x3D3D3D, k);
        }

        NanoSymbole.symbol(vg, "trichter", kx + 11 * k, 26 * k / 2F, an ? 0xFFFFFF : 0x9C9C9C, k * 0.8F);
        f.zone("kf-trichter", kx, y, 22 * k, 20 * k, this::filterMenue, "Filter channels by type (Blender: funnel)", "");

        // The button width plus a 2k gap; the result becomes the search field's left edge.
        return kx + 24 * k;
    }

    /** Filter menu shared with the search - see KanalSuche */
    private void filterMenue()
    {
        KanalSuche.filterMenue(this);
    }

    /**
     * Forces a repaint from outside this class in the same way the internal edits do.
     */
    void kopfNeu()
    {
        this.stand = "";
        this.flaeche.neuMalen();
    }

    private void zeichnen(long vg, int b, int h, float mausX, float mausY, NanoFlaeche f)
    {
        /* ---- view: pan and zoom the visible time range ---- */
        f.beimSchwenken((dx, breite) ->
        {
            UIFilmPanel aktuell = filmPanel();

            if (aktuell == null || aktuell.getData() == null)
            {
                return;
            }

            int d = Math.max(1, aktuell.getData().camera.calculateDuration());
            float k2 = Math.max(1F, this.flaeche.skala());
            // Estimate of the side column width, which is excluded from the drag-to-ticks scale.
            // With k 1 and width 1000, sX is max(210, 96) = 210, so dragging 79 pixels moves 79 /
            // 790 × span, or 10 ticks over a 100-tick span.
            float sX = Math.max(Math.min(210 * k2, breite.floatValue() * 0.52F), Math.min(breite.floatValue() * 0.5F, 96 * k2));

            this.zeitSchwenken(dx / Math.max(1F, breite.floatValue() - sX) * this.spanne(d), d);
        });
        f.beimZoomen((faktor) ->
        {
            UIFilmPanel aktuell = filmPanel();

            if (aktuell == null || aktuell.getData() == null)
            {
                return;
            }

            this.zeitZoomen(faktor, Math.max(1, aktuell.getData().camera.calculateDuration()));
        });

        // Scale is never below 1, so layout sizes never shrink under their base values.
        float k = Math.max(1F, f.skala());

        if (this.spuren.isEmpty())
        {
            this.spurenBauen();
        }

        /* ---- header: editor type selector (left) + transport ---- */
        NanoStifte.flaeche(vg, 0, 0, b, 26 * k, 7 * k, 0x242424);
        // nachKopf is the x just past the block drawn by kopfzeile, where the title dropdown may
        // start.
        float nachKopf = NanoBausteine.kopfzeile(vg, b, k, "dopesheet");

        f.zone("etyp", 8 * k, 4 * k / 2F, 37 * k, 22 * k, this::modusMenue, "Editor type", "");

        UIFilmPanel panel = filmPanel();
        Film film = panel == null ? null : panel.getData();
        int cursor = panel == null ? 0 : panel.getCursor();
        // A duration of at least 1 keeps the transport clamps and zoom bounds meaningful for empty
        // camera tracks.
        int dauer = film == null ? 1 : Math.max(1, film.camera.calculateDuration());

        /* fullscreen toggle + current time (right side) */
        float vollB = 22 * k;
        float vollY = (26 * k - 20 * k) / 2F;
        // The fullscreen button sits 6k in from the right edge and anchors the time readout to its
        // left.
        float vollX = b - vollB - 6 * k;
        boolean max = panel != null && panel.istMaximiert();

        if (max)
        {
            NanoStifte.widget(vg, vollX, vollY, vollB, 20 * k, 4 * k, 0x4772B3, k);
        }
        else if (f.istHover("voll"))
        {
            NanoStifte.widget(vg, vollX, vollY, vollB, 20 * k, 4 * k, 0x3D3D3D, k);
        }

        NanoSymbole.symbol(vg, "voll", vollX + vollB / 2F, vollY + 10 * k, max ? 0xFFFFFF : 0x9C9C9C, k * 0.85F);

        if (panel != null)
        {
            f.zone("voll", vollX, vollY, vollB, 20 * k, () -> panel.flaecheMaximieren("main"), "Maximize this area", "");
        }

        // Seconds assume 20 ticks per second; cursor 50 of 200 reads "50 / 200   2.5 s".
        String zeit = cursor + " / " + dauer + "   " + String.format("%.1f s", cursor / 20F);
        float zb = NanoDesign.breite(zeit, 11 * k);
        float zx = vollX - zb - 10 * k;

        NanoStifte.textInBox(vg, "sans", 11 * k, zx, 26 * k / 2F, 0xE0E0E0, zeit);

        /* transport cluster centered, but kept left of the time readout */
        float transportB = (22 * k * 8) + 16 * k;
        // Eight 22k buttons plus 16k of gaps. The right edge is centred but kept at least
        // transportB + 8k from the left and 8k left of the readout. With b 800, k 1 and zx 650, it
        // sits at 496.
        float mittig = b / 2F + transportB / 2F;
        float transportRechts = Math.min(zx - 8 * k, Math.max(mittig, transportB + 8 * k));

        // The transport grows leftwards and returns its left edge. Filter and search fill the
        // space to its right, up to the readout. Loop, bone, magnet and marker then continue
        // leftwards from the transport's left edge.
        float nachTransport = this.transport(vg, f, transportRechts, k, panel, cursor, dauer);
        /* replay mode: channel filter and search right of the transport */
        float nachTrichter = this.kanalfilter(vg, f, transportRechts + 8 * k, zx - 8 * k, k);
        braridor.bbs_mod.ui.film.KanalSuche.zeichnen(vg, f, nachTrichter, zx - 8 * k, k, this.modus);
        nachTransport = this.schleife(vg, f, nachTransport, k, panel, cursor);

        /* only-selected-bone + snapping toggles */
        nachTransport -= 22 * k;
        this.transportKnopf(vg, f, "tr-bone", nachTransport, (26 * k - 20 * k) / 2F, 22 * k, 20 * k, k, "knochen", 0xE0E0E0, ZeitleisteZweig.istBoneFilter(), ZeitleisteZweig::boneFilterToggle, "Only selected bone (Blender: Only Show Selected)", "");
        nachTransport -= 22 * k;
        this.transportKnopf(vg, f, "tr-magnet", nachTransport, (26 * k - 20 * k) / 2F, 22 * k, 20 * k, k, "raster", 0xE0E0E0, ZeitleisteZweig.istMagnet(), ZeitleisteZweig::magnetToggle, "Snap dragged keys to playhead, markers and clip edges", "");

        nachTransport = this.markerKnopf(vg, f, nachTransport, k, film, cursor);

        /* mode dropdown and Marker menu fill the space left of the
         * transport, only as far as there is room */
        float titelPlatz = nachTransport - nachKopf - 10 * k;
        float kx = nachKopf;

        if (titelPlatz > 40 * k)
        {
            String[] modi = {"Dope Sheet", "Animated only", "Camera clips"};
            String titel = modi[Math.min(this.modus, modi.length - 1)];
            float tw = NanoDesign.breite(titel, 11 * k) + 26 * k;

            NanoStifte.widget(vg, kx, 4 * k / 2F, tw, 22 * k, 4 * k, 0x3D3D3D, k);
            NanoStifte.textInBox(vg, "sans", 11 * k, kx + 9 * k, 26 * k / 2F, 0xE0E0E0, titel);
            NanoSymbole.pfeilAb(vg, kx + tw - 9 * k, 26 * k / 2F, 0x9C9C9C, k * 0.8F);

            f.zone("titelklappe", kx, 4 * k / 2F, tw, 22 * k, this::modusMenue, "Timeline mode: which editor fills the body", "");
            kx += tw + 10 * k;

            for (String menue : new String[] {"Marker"})
            {
                float mw = NanoDesign.breite(menue, 11 * k) + 14 * k;

                // Stops before an entry that would end within 6k of the buttons.
                if (kx + mw > nachTransport - 6 * k)
                {
                    break;
                }

                boolean ueber = f.istHover("menue" + menue);

                if (ueber)
                {
                    NanoStifte.flaeche(vg, kx, 4 * k, mw, 26 * k - 8 * k, 4 * k, 0x3D3D3D);
                }

                NanoStifte.textInBox(vg, "sans", 11 * k, kx + 7 * k, 26 * k / 2F, ueber ? 0xE0E0E0 : 0x9C9C9C, menue);

                String name = menue;
                int cursorF = cursor;
                Film filmF = film;

                f.zone("menue" + menue, kx, 0, mw, 26 * k, () ->
                {
                    if ("Marker".equals(name) && filmF != null)
                    {
                        // Toggles the marker at the playhead, like markerKnopf, using the cursor
                        // captured when this frame was painted.
                        Marker vorhanden = filmF.markers.bei(cursorF, 0);

                        if (vorhanden != null)
                        {
                            filmF.markers.remove(vorhanden);
                        }
                        else
                        {
                            filmF.markers.setzeBei(cursorF);
                        }
                    }

                    this.stand = "";
                    this.flaeche.neuMalen();
                });

                kx += mw;
            }
        }

        /* channel column on the left */
        this.kanalspalte(vg, f, b, h, k);

        /* mark the header strip as an input area */
        f.eingabeFeld(0, 0, this.area.w, 26);

        // Drawn last so the tooltip sits above everything painted before it.
        NanoBausteine.tooltip(vg, b, Math.round(26 * k), k, f.tooltipFaellig());
    }

    /* ---- transport ---- */

    /** Transport buttons laid out right to left from rechts; returns the left edge */
    private float transport(long vg, NanoFlaeche f, float rechts, float k,
        UIFilmPanel panel, int cursor, int dauer)
    {
        if (panel == null)
        {
            // Without a panel no transport is drawn and the next control starts at rechts.
            return rechts;
        }

        boolean laeuft = panel.isRunning();
        float bw = 22 * k;
        float bh = 20 * k;
        float y = (26 * k - bh) / 2F;
        float x = rechts;

        x -= bw;
        this.transportKnopf(vg, f, "tr-rec", x, y, bw, bh, k, "rec", 0xE58F89, false,
            () -> panel.preview.recordReplay.clickItself(), "Record replay", kuerzel("record"));
        // The voiceover controls draw themselves leftwards and return the new left edge.
        x = braridor.bbs_mod.ui.film.audio.VoiceoverTransport.draw(vg, f, x, y, bw, bh, k, panel);

        /* auto key: pose/transform edits become keys at the playhead */
        x -= bw + 6 * k;
        this.transportKnopf(vg, f, "tr-auto-key", x, y, bw, bh, k, "dopesheet", 0xE58F89,
            braridor.bbs_mod.ui.film.FilmAutoKey.isEnabled(),
            braridor.bbs_mod.ui.film.FilmAutoKey::toggle,
            "Auto Key: pose/transform edits at playhead (no playback)", "");

        x -= 6 * k + bw;
        this.transportKnopf(vg, f, "tr-ende", x, y, bw, bh, k, "ende", 0xE0E0E0, false, () -> panel.setCursor(dauer), "Jump to end", "");
        x -= bw;
        // Stepping clamps to 0..dauer. The actions use cursor as it was at paint time, not as it
        // is at click time.
        this.transportKnopf(vg, f, "tr-vor", x, y, bw, bh, k, "schritt-vor", 0xE0E0E0, false, () -> panel.setCursor(Math.min(dauer, cursor + 1)), "Next frame", kuerzel("next_frame"));
        x -= bw;
        // The play button stays lit while playback runs, and its icon and tooltip swap to pause.
        this.transportKnopf(vg, f, "tr-play", x, y, bw, bh, k, laeuft ? "pause" : "play", laeuft ? 0xFFFFFF : 0xE0E0E0, laeuft, panel::togglePlayback, laeuft ? "Pause playback" : "Play", kuerzel("plause"));
        x -= bw;
        this.transportKnopf(vg, f, "tr-zurueck", x, y, bw, bh, k, "schritt-zurueck", 0xE0E0E0, false, () -> panel.setCursor(Math.max(0, cursor - 1)), "Previous frame", kuerzel("prev_frame"));
        x -= bw;
        this.transportKnopf(vg, f, "tr-anfang", x, y, bw, bh, k, "anfang", 0xE0E0E0, false, () -> panel.setCursor(0), "Jump to start", "");

        return x - 8 * k;
    }

    private void transportKnopf(long vg, NanoFlaeche f, String id, float x, float y,
        float bw, float bh, float k, String symbol, int farbe, boolean an, Runnable tat)
    {
        this.transportKnopf(vg, f, id, x, y, bw, bh, k, symbol, farbe, an, tat, "", "");
    }

    private void transportKnopf(long vg, NanoFlaeche f, String id, float x, float y,
        float bw, float bh, float k, String symbol, int farbe, boolean an, Runnable tat,
        String hinweis, String taste)
    {
        // The lit state takes priority over the hover highlight.
        if (an)
        {
            NanoStifte.widget(vg, x, y, bw, bh, 4 * k, 0x4772B3, k);
        }
        else if (f.istHover(id))
        {
            NanoStifte.widget(vg, x, y, bw, bh, 4 * k, 0x3D3D3D, k);
        }

        NanoSymbole.symbol(vg, symbol, x + bw / 2F, y + bh / 2F, farbe, k * 0.85F);
        // Each click runs the action and repaints. The key is not reset here, so auffrischen
        // detects only changes the key covers.
        f.zone(id, x, y, bw, bh, () ->
        {
            tat.run();
            this.flaeche.neuMalen();
        }, hinweis, taste);
    }

    /** Key combo text of the Keys entry with the given id (looked up by reflection), empty if none */
    private static String kuerzel(String id)
    {
        try
        {
            // Reads the public fields of Keys on each call, without caching. The first KeyCombo
            // whose id matches wins. Any reflection error is swallowed and gives "".
            for (Field feld : Keys.class.getFields())
            {
                Object wert = feld.get(null);

                if (wert instanceof KeyCombo kc && id.equals(kc.id))
                {
                    return kc.getKeyCombo();
                }
            }
        }
        catch (Exception e)
        {
            /* display-only: never break the timeline over a tooltip */
        }

        return "";
    }

    /** Whether the selected replay is enabled (true if none is selected) */
    private static boolean replaySichtbar()
    {
        UIFilmPanel panel = filmPanel();
        Replay replay = panel != null && panel.replayEditor != null ? panel.replayEditor.getReplay() : null;

        // With no replay selected, the answer is treated as visible.
        return replay == null || replay.enabled.get();
    }

    /** Toggle the selected replay's enabled state */
    private static void replaySichtbarkeitUmschalten()
    {
        UIFilmPanel panel = filmPanel();
        Replay replay = panel != null && panel.replayEditor != null ? panel.replayEditor.getReplay() : null;

        if (replay != null)
        {
            replay.enabled.set(!replay.enabled.get());
        }
    }

    /**
     * Loop button backed by the clip strip's loopMin/loopMax: the first
     * click sets the start at the playhead, the second the end, the third
     * clears it. The button is lit while a range is set.
     */
    private float schleife(long vg, NanoFlaeche f, float rechts, float k,
        UIFilmPanel panel, int cursor)
    {
        if (panel == null || panel.cameraEditor == null || panel.cameraEditor.clips == null)
        {
            return rechts;
        }

        UIClips clips = panel.cameraEditor.clips;
        // Lit only when the bounds differ and loopMax is non-zero; equal bounds or an end of 0
        // count as no loop.
        boolean an = clips.loopMin != clips.loopMax && clips.loopMax != 0;

        float bw = 22 * k;
        float bh = 20 * k;
        float y = (26 * k - bh) / 2F;
        float x = rechts - bw;

        if (an)
        {
            NanoStifte.widget(vg, x, y, bw, bh, 4 * k, 0x4772B3, k);
        }
        else if (f.istHover("schleife"))
        {
            NanoStifte.widget(vg, x, y, bw, bh, 4 * k, 0x3D3D3D, k);
        }

        NanoSymbole.symbol(vg, "schleife", x + bw / 2F, y + bh / 2F, an ? 0xFFFFFF : 0xE0E0E0, k * 0.85F);
        f.zone("schleife", x, y, bw, bh, () ->
        {
            this.loopInput.klick(panel, cursor);
            this.stand = "";
            this.flaeche.neuMalen();
        }, "Loop region: 1st click sets start, 2nd sets end, 3rd clears", kuerzel("looping"));

        return x - 8 * k;
    }

    /** Marker button: adds a marker at the playhead, or removes the one already there */
    private float markerKnopf(long vg, NanoFlaeche f, float rechts, float k, Film film, int cursor)
    {
        if (film == null)
        {
            return rechts;
        }

        // Lit when a marker already sits at the playhead.
        boolean da = film.markers.bei(cursor, 0) != null;
        float bw = 22 * k;
        float bh = 20 * k;
        float y = (26 * k - bh) / 2F;
        float x = rechts - bw;

        if (da)
        {
            NanoStifte.widget(vg, x, y, bw, bh, 4 * k, 0x4772B3, k);
        }
        else if (f.istHover("marker"))
        {
            NanoStifte.widget(vg, x, y, bw, bh, 4 * k, 0x3D3D3D, k);
        }

        /* drawn as a small downward triangle */
        NanoStifte.dreieck(vg, x + bw / 2F - 4.5F * k, y + bh / 2F - 3.5F * k,
            x + bw / 2F + 4.5F * k, y + bh / 2F - 3.5F * k,
            x + bw / 2F, y + bh / 2F + 4.5F * k, da ? 0xFFFFFF : 0xE0E0E0);

        f.zone("marker", x, y, bw, bh, () ->
        {
            // Checks again at click time rather than reusing da, so the toggle acts on the current
            // markers.
            Marker vorhanden = film.markers.bei(cursor, 0);

            if (vorhanden != null)
            {
                film.markers.remove(vorhanden);
            }
            else
            {
                film.markers.setzeBei(cursor);
            }

            this.stand = "";
            this.flaeche.neuMalen();
        }, "Add or remove a marker at the playhead", kuerzel("marker_add"));

        return x - 8 * k;
    }

    /* ---- context menu ---- */

    private void oeffneKeyMenue(int cursor)
    {
        // The selected row is captured when the menu opens, so later rebuilds do not change what
        // the actions edit.
        final ZeitleisteSpuren.Zeile spur = this.gewaehlteSpur >= 0 && this.gewaehlteSpur < this.spuren.size() ? this.spuren.get(this.gewaehlteSpur) : null;

        this.getContext().replaceContextMenu((menu) ->
        {
            if (spur != null && !spur.kanaele.isEmpty())
            {
                menu.action(braridor.bbs_mod.ui.utils.icons.Icons.ADD, IKey.raw("Insert keyframe at " + cursor), () -> this.keyframeSetzen(spur, cursor));

                // Delete is offered only when a keyframe lies within one tick of the cursor. Jump
                // is always offered.
                if (this.keyframeBei(spur, cursor) != null)
                {
                    menu.action(braridor.bbs_mod.ui.utils.icons.Icons.REMOVE, IKey.raw("Delete keyframe at " + cursor), () -> this.keyframeLoeschen(spur, cursor));
                }
            }

            menu.action(braridor.bbs_mod.ui.utils.icons.Icons.ARROW_RIGHT, IKey.raw("Jump to next keyframe"), () -> this.springeZumNaechstenKeyframe(cursor));
        });
    }

    /**
     * Switches to the given mode, or back to Dope Sheet (0) if it is
     * already active.
     */
    public void modusUmschalten(int ziel)
    {
        // Choosing the active mode again returns to Dope Sheet: mode 2 with ziel 2 gives 0, and
        // mode 0 with ziel 1 gives 1.
        this.modus = this.modus == ziel ? 0 : ziel;
        this.auffrischen();

        ZeitleisteZweig.anwenden(filmPanel(), this.modus);
    }

    /**
     * Inserts (setzen) or deletes keyframes at the playhead on the channels
     * of the selected track; does nothing without a selected track.
     */
    public void keyframeAmCursor(boolean setzen)
    {
        UIFilmPanel panel = filmPanel();

        // Requires a panel and a valid row index; rows with no channels are ignored below.
        if (panel == null || this.gewaehlteSpur < 0 || this.gewaehlteSpur >= this.spuren.size())
        {
            return;
        }

        ZeitleisteSpuren.Zeile spur = this.spuren.get(this.gewaehlteSpur);

        if (spur.kanaele.isEmpty())
        {
            return;
        }

        if (setzen)
        {
            this.keyframeSetzen(spur, panel.getCursor());
        }
        else
        {
            this.keyframeLoeschen(spur, panel.getCursor());
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void keyframeSetzen(ZeitleisteSpuren.Zeile spur, int cursor)
    {
        for (KeyframeChannel<?> kanal : spur.kanaele)
        {
            ((KeyframeChannel) kanal).insertInterpolated(cursor);
        }

        this.stand = "";
        this.flaeche.neuMalen();
    }

    private void keyframeLoeschen(ZeitleisteSpuren.Zeile spur, int cursor)
    {
        for (KeyframeChannel<?> kanal : spur.kanaele)
        {
            // Walks backwards so that removing index i does not shift entries still to be visited.
            // Every key strictly within one tick goes: cursor 10 removes ticks 9.5 and 10.9 but
            // not 11.
            for (int i = kanal.getKeyframes().size() - 1; i >= 0; i--)
            {
                if (Math.abs(kanal.getKeyframes().get(i).getTick() - cursor) < 1F)
                {
                    kanal.remove(i);
                }
            }
        }

        this.stand = "";
        this.flaeche.neuMalen();
    }

    private Keyframe<?> keyframeBei(ZeitleisteSpuren.Zeile spur, int cursor)
    {
        for (KeyframeChannel<?> kanal : spur.kanaele)
        {
            for (Keyframe<?> kf : kanal.getKeyframes())
            {
                // Returns the first key within one tick, searching the channels in row order.
                if (Math.abs(kf.getTick() - cursor) < 1F)
                {
                    return kf;
                }
            }
        }

        return null;
    }

    private void springeZumNaechstenKeyframe(int cursor)
    {
        UIFilmPanel panel = filmPanel();

        if (panel == null)
        {
            return;
        }

        Film film = panel.getData();

        if (film == null)
        {
            return;
        }

        // Integer.MAX_VALUE marks "none found", in which case the cursor stays put.
        int naechster = Integer.MAX_VALUE;

        for (Replay replay : film.replays.getList())
        {
            for (braridor.bbs_mod.settings.values.base.BaseValue wert : replay.keyframes.getAll())
            {
                if (wert instanceof KeyframeChannel<?> kanal)
                {
                    for (Keyframe<?> kf : kanal.getKeyframes())
                    {
                        // Ticks are truncated, so with cursor 10 a key at 10.7 becomes 10 and is
                        // not treated as later.
                        int t = (int) kf.getTick();

                        if (t > cursor && t < naechster)
                        {
                            naechster = t;
                        }
                    }
                }
            }

            // Property channels are searched as well as the replay's keyframe values; camera clips
            // are not considered.
            for (KeyframeChannel<?> kanal : replay.properties.properties.values())
            {
                for (Keyframe<?> kf : kanal.getKeyframes())
                {
                    int t = (int) kf.getTick();

                    if (t > cursor && t < naechster)
                    {
                        naechster = t;
                    }
                }
            }
        }

        if (naechster != Integer.MAX_VALUE)
        {
            panel.setCursor(naechster);
        }
    }

}
