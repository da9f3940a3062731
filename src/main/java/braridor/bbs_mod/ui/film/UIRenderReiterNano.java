/*
 * Draws a render tab on a Nano surface with an engine selector, four draggable output values and a
 * render button, and writes every choice straight into BBSSettings. Dragging a field zone goes
 * through ziehen, which clamps the value and forces a repaint. Each render call runs auffrischen,
 * which compares a fingerprint of all shown values and repaints only when it changes. The button
 * calls starten, which either records natively through the film panel's recorder or hands off to
 * an external render engine. Status text lives in that engine when one is registered, otherwise in
 * a static field.
 */
package braridor.bbs_mod.ui.film;

import com.selladex.nano.NanoBausteine;
import com.selladex.nano.NanoDesign;
import com.selladex.nano.NanoFlaeche;
import com.selladex.nano.NanoStifte;

import java.util.function.IntConsumer;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.client.BBSRendering;
import braridor.bbs_mod.client.Erweiterungen;
import braridor.bbs_mod.film.VideoExportSession;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.utils.FFMpegUtils;

/**
 * Nano-gezeichneter Render-Tab: Engine-Auswahl, Ausgabe-Feldwerte und
 * Render-Knopf. BBS rendert nativ, weitere Engines kommen über die
 * {@link Erweiterungen.Render}-Naht.
 */
public class UIRenderReiterNano extends UIElement implements UISeitenleiste.Auffrischbar
{
    private final NanoFlaeche flaeche;
    private boolean ziehenVerdrahtet;
    private String stand = "";
    /**
     * Static so that a status set by any instance, including the throwaway one made by
     * rendernStarten, shows in every tab; volatile so a write from another thread is seen by the
     * drawing thread.
     */
    private static volatile String nativStatus = "";

    /** BBS-Fabrik für die Seitenleiste. */
    public static UIElement neu()
    {
        return new UIRenderReiterNano();
    }

    public UIRenderReiterNano()
    {
        this.flaeche = new NanoFlaeche(this::zeichnen);
        this.flaeche.relative(this).x(0).y(0).w(1F).h(1F);
        flaeche.beimZiehen(this::ziehen);
        this.add(this.flaeche);
        this.h(268);
    }

    @Override
    public void auffrischen()
    {
        // Fingerprint of everything the drawing shows: engine, size, rate, blur, status and a
        // trailing "!" while a render runs. For example "0|1920x1080|60|0|" becomes
        // "0|1920x1080|61|0|" after an FPS drag, so the surface repaints.
        String jetzt = BBSSettings.renderEngine.get() + "|" + BBSSettings.videoWidth.get() + "x" + BBSSettings.videoHeight.get()
            + "|" + BBSSettings.videoFrameRate.get() + "|" + BBSSettings.videoMotionBlur.get() + "|" + status() + (laeuft() ? "!" : "");
        if (!jetzt.equals(this.stand))
        {
            this.stand = jetzt;
            this.flaeche.neuMalen();
        }
    }

    @Override
    public void render(UIContext context)
    {
        this.auffrischen();
        super.render(context);
    }

    /** Ziehwerte der Feldzonen auf die Einstellungen anwenden. */
    private void ziehen(String zoneId, float delta)
    {
        // Deltas smaller than half a unit round to zero and are dropped. A delta of 2.6 gives a
        // step of 3.
        int schritt = Math.round(delta);
        if (schritt == 0)
        {
            return;
        }
        switch (zoneId)
        {
            // Resolution moves two pixels per step, so an even size stays even. For example, width
            // 1920 with a step of 3 becomes 1926, clamped to 2..8096.
            case "feld:resx" -> BBSSettings.videoWidth.set(spanne(BBSSettings.videoWidth.get() + schritt * 2, 2, 8096));
            case "feld:resy" -> BBSSettings.videoHeight.set(spanne(BBSSettings.videoHeight.get() + schritt * 2, 2, 8096));
            case "feld:fps" -> BBSSettings.videoFrameRate.set(spanne(BBSSettings.videoFrameRate.get() + schritt, 10, 1000));
            case "feld:blur" -> BBSSettings.videoMotionBlur.set(spanne(BBSSettings.videoMotionBlur.get() + schritt, 0, 6));
            default -> { }
        }
        // Clearing the fingerprint makes the next auffrischen repaint as well. Unknown zone ids
        // still repaint, even though no setting changed.
        this.stand = "";
        this.flaeche.neuMalen();
    }

    private static int spanne(int wert, int min, int max)
    {
        // Clamps to [min, max]. For example, spanne(9000, 2, 8096) gives 8096 and spanne(-4, 0, 6)
        // gives 0.
        return Math.max(min, Math.min(max, wert));
    }

    /** Die Zeichnung, Bausteine aus {@link NanoBausteine}; Tab-Klicks = Engine-wählen. */
    private void zeichnen(long vg, int breite, int hoehe, float mausX, float mausY, NanoFlaeche flaeche)
    {
        /* Beim ersten Zeichnen den Zieh-Handler erneut setzen */
        if (!this.ziehenVerdrahtet)
        {
            flaeche.beimZiehen(this::ziehen);
            this.ziehenVerdrahtet = true;
        }
        // Scale never drops below 1. Every following size is multiplied by it, and each helper
        // returns the y at which the next row starts.
        float skala = Math.max(1F, flaeche.skala());
        float rand = 6 * skala;
        float y = 4 * skala;
        NanoStifte.flaeche(vg, 0, 0, breite, hoehe, 0, 0x242424);
        /* Engine: Segment-Wahl */
        y = this.gruppentitel(vg, rand, y, skala, "Engine");
        String[] engines = engines();
        // The stored engine index is capped at the last listed engine, so an index left over from
        // an engine that is no longer offered highlights the last segment.
        y = this.segment(vg, flaeche, rand, y, breite - rand * 2, skala, engines,
            Math.min(BBSSettings.renderEngine.get(), engines.length - 1), wahl -> BBSSettings.renderEngine.set(wahl));
        /* Aufnahme-Felder */
        y = this.gruppentitel(vg, rand, y + 6 * skala, skala, "Output");
        float fb = breite - rand * 2;
        y = this.wertfeld(vg, flaeche, rand, y, fb, skala, "Resolution X", String.valueOf(BBSSettings.videoWidth.get()), "feld:resx", -1, 1);
        y = this.wertfeld(vg, flaeche, rand, y + 1 * skala, fb, skala, "Y", String.valueOf(BBSSettings.videoHeight.get()), "feld:resy", -1, 3);
        y = this.wertfeld(vg, flaeche, rand, y + 4 * skala, fb, skala, "FPS", String.valueOf(BBSSettings.videoFrameRate.get()), "feld:fps", -1, 0);
        int blur = BBSSettings.videoMotionBlur.get();
        // The fill fraction is blur/6, matching the clamp limit of 6 in ziehen; blur 3 fills half
        // the field.
        y = this.wertfeld(vg, flaeche, rand, y + 4 * skala, fb, skala, "Motion blur", blur == 0 ? "aus" : String.valueOf(blur), "feld:blur", blur / 6F, 0);
        /* Render-Knopf, unten */
        boolean laeuft = laeuft();
        float kh = 24 * skala;
        // The button is anchored to the bottom edge rather than following y, so it stays put
        // however tall the fields above grow.
        float ky = hoehe - kh - rand;
        // The zone stays clickable while a render runs. Only its colour changes, and starten
        // itself refuses to start a second render.
        knopf(vg, flaeche, rand, ky, fb, kh, skala, "render", laeuft ? "Rendering …" : "Render Animation", !laeuft, this::starten);
        /* Status über dem Knopf */
        String status = status();
        if (!status.isEmpty())
        {
            NanoStifte.text(vg, "sans", 10 * skala, rand, ky - 7 * skala, 0x9C9C9C,
                NanoDesign.kuerzen(status, fb, 10 * skala), null);
        }
    }

    private float wertfeld(long vg, NanoFlaeche flaeche, float x, float y, float breite, float skala,
        String etikett, String wert, String zone, float fuellung, int gruppe)
    {
        NanoBausteine.feld(vg, x, y, breite, skala, etikett, wert, 0, fuellung, gruppe);
        /* Zone ohne Klick-Aktion, nur für das Ziehen */
        flaeche.zone(zone, x, y, breite, 20 * skala, () -> {});
        return y + 20 * skala;
    }

    private float gruppentitel(long vg, float x, float y, float skala, String titel)
    {
        NanoStifte.text(vg, "sans", 9.5F * skala, x, y + 9 * skala, 0x616161, titel.toUpperCase(), null);

        return y + 14 * skala;
    }

    private float segment(long vg, NanoFlaeche flaeche, float x, float y, float breite, float skala,
        String[] namen, int aktiv, IntConsumer wahl)
    {
        float hoehe = 19 * skala;
        // Segments share the width equally. For example, 200 units and three engines give about
        // 66.7 units each.
        float teil = breite / namen.length;
        NanoStifte.widget(vg, x, y, breite, hoehe, 4 * skala, 0x3D3D3D, skala);
        for (int i = 0; i < namen.length; i++)
        {
            float tx = x + i * teil;
            boolean an = i == aktiv;
            if (an)
            {
                NanoStifte.widget(vg, tx, y, teil, hoehe, 4 * skala, 0x4772B3, skala);
            }
            else if (flaeche.istHover("engine" + i))
            {
                NanoStifte.widget(vg, tx, y, teil, hoehe, 4 * skala, 0x4A4A4A, skala);
            }
            // A divider is drawn at the left edge of every segment except the first.
            if (i > 0)
            {
                NanoStifte.linie(vg, tx, y + 3 * skala, tx, y + hoehe - 3 * skala, 1 * skala, 0x1A1A1A);
            }
            NanoStifte.textMitte(vg, an ? "bold" : "sans", 10.5F * skala, tx + teil / 2, y + hoehe / 2 + 3.5F * skala,
                an ? 0xFFFFFF : 0xE0E0E0, namen[i]);
            // A copy of the loop index is needed because the lambda can only capture an
            // effectively final value.
            final int nummer = i;
            flaeche.zone("engine" + i, tx, y, teil, hoehe, () -> wahl.accept(nummer));
        }
        return y + hoehe + 4 * skala;
    }

    private void knopf(long vg, NanoFlaeche flaeche, float x, float y, float breite, float hoehe, float skala,
        String id, String text, boolean primaer, Runnable tat)
    {
        boolean ueber = flaeche.istHover(id);
        int grund = primaer ? (ueber ? 0x5580C4 : 0x4772B3) : (ueber ? 0x4A4A4A : 0x3D3D3D);
        NanoStifte.flaeche(vg, x, y, breite, hoehe, 4 * skala, grund);
        NanoStifte.textMitte(vg, "bold", 11 * skala, x + breite / 2, y + hoehe / 2F, primaer ? 0xFFFFFF : 0xE0E0E0, text);
        flaeche.zone(id, x, y, breite, hoehe, tat);
    }

    /** Statischer Einstieg zum Starten des Renderns. */
    public static void rendernStarten()
    {
        // A fresh instance is enough here, because starten reads only the dashboard, the settings
        // and static engine state.
        new UIRenderReiterNano().starten();
    }

    private void starten()
    {
        UIFilmPanel panel = BBSModClient.getDashboard() == null ? null
            : BBSModClient.getDashboard().panels.panel instanceof UIFilmPanel p ? p : null;
        if (panel == null)
        {
            return;
        }
        Erweiterungen.Render extern = Erweiterungen.render;
        // Starting is refused while an external engine reports it is running or the panel's
        // recorder is still exporting.
        if (extern != null && extern.laeuft() || panel.recorder.isExporting())
        {
            return;
        }
        int engine = Math.min(BBSSettings.renderEngine.get(), engines().length - 1);
        if (engine == 0)
        {
            this.nativStarten(panel);
        }
        else
        {
            // Index 0 is always the native entry, so external engines are numbered from 0 after
            // subtracting one. With ["BBS", "A", "B"] and setting 2, this calls starten(panel, 1).
            extern.starten(panel, engine - 1);
        }
    }

    /**
     * BBS rendert nativ: Auflösung aus den BBS-Settings, der Status landet
     * im Nano-Tab.
     */
    private void nativStarten(UIFilmPanel panel)
    {
        // Returns silently when the panel shows its no-camera notice, is already exporting, or has
        // a queue exporter.
        if (panel.checkShowNoCamera() || panel.recorder.isExporting() || panel.getQueueExporter() != null)
        {
            return;
        }
        if (!FFMpegUtils.checkFFMPEG())
        {
            status("ffmpeg not found — see BBS settings");
            return;
        }
        int dauer = panel.getData().camera.calculateDuration();
        // The listener is set before recording starts so that both a finish and a cancel write a
        // status.
        panel.recorder.setFinishedListener(cancelled -> status(cancelled ? "Cancelled (BBS)" : "Done (BBS)"));
        // The export size is applied first, because the scheduled lambda reads width and height
        // from BBSRendering only when it runs.
        UIFilmPanel.applyExportSizeToBBS();
        BBSRendering.scheduleAfterNextExportFrame(() -> panel.recorder.startRecording(
            dauer, BBSRendering.getTexture().id, BBSRendering.getVideoWidth(), BBSRendering.getVideoHeight()));
        status("Exporting (BBS) ...");
    }

    /** Segmente: immer BBS, dazu die Render-Nähte. */
    private static String[] engines()
    {
        Erweiterungen.Render extern = Erweiterungen.render;
        if (extern == null)
        {
            return new String[] {"BBS"};
        }
        String[] weitere = extern.engines();
        // Builds a copy with "BBS" at index 0 and the external engine names shifted one place to
        // the right.
        String[] alle = new String[weitere.length + 1];
        alle[0] = "BBS";
        System.arraycopy(weitere, 0, alle, 1, weitere.length);
        return alle;
    }

    private static boolean laeuft()
    {
        Erweiterungen.Render extern = Erweiterungen.render;
        // Running means either the external engine reports activity or a VideoExportSession export
        // is in progress.
        return (extern != null && extern.laeuft()) || VideoExportSession.laeuftExport();
    }

    private static String status()
    {
        Erweiterungen.Render extern = Erweiterungen.render;
        // Both the getter and the setter below route to the external engine when one exists.
        // Native messages then land there too, and the static field is bypassed.
        return extern != null ? extern.status() : nativStatus;
    }

    private static void status(String status)
    {
        Erweiterungen.Render extern = Erweiterungen.render;
        if (extern != null)
        {
            extern.status(status);
        }
        else
        {
            nativStatus = status;
        }
    }
}
