package com.selladex.see;

import com.selladex.util.RenderThread;

import java.io.File;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.ui.dashboard.UIDashboard;
import braridor.bbs_mod.ui.film.UIFilmPanel;

/**
 * Faehrt den offenen Film Frame fuer Frame ab und speichert pro Frame das Weltbild
 * ueber {@link WorldShot} als PNG in {@link Readback#shotsDir()}.
 */
public final class WeltbildFahrt {

    static final int MAX_FRAMES = 600;

    private WeltbildFahrt() {
    }

    public static File verzeichnis() {
        return Readback.shotsDir();
    }

    /**
     * Wie {@link #fahren(String, int, int, String, int)} mit 20 fps.
     */
    public static String fahren(String basis, int start, int frames, String wunschFilm) {
        return fahren(basis, start, frames, wunschFilm, 20);
    }

    public static String fahren(String basis, int start, int frames, String wunschFilm, int fps) {
        return fahren(basis, start, frames, wunschFilm, fps, false);
    }

    /**
     * Faengt die Frames {@code start .. start+frames-1} bei {@code fps} ein: pro Frame wird der
     * Film-Cursor auf den ganzen Tick gesetzt und der Rest ueber {@link SubTick} erzwungen.
     * Ein nicht leerer {@code wunschFilm} muss dem offenen Film entsprechen. Mit {@code export}
     * wird vorher {@link UIFilmPanel#applyExportSizeToBBS()} angewandt. Danach werden Cursor,
     * POV und versteckte Replays wiederhergestellt. Liefert ein JSON-Ergebnis; {@code ok=true},
     * wenn jedes Bild geschrieben wurde.
     */
    public static String fahren(String basis, int start, int frames, String wunschFilm,
                                int fps, boolean export) {
        // fps <= 0 wuerde durch null teilen
        if (fps <= 0) {
            return "{\"error\":\"fps muss > 0 sein (bekommen: " + fps + ")\"}";
        }
        UIFilmPanel panel = film();
        if (panel == null) {
            return "{\"error\":\"kein film-editor offen — /welt_fahrt scrubbt den offenen film\"}";
        }
        String offen = panel.getData() == null || panel.getData().getId() == null ? "" : panel.getData().getId();
        // A null or empty wunschFilm accepts whichever film is open. A film without an id counts
        // as "".
        if (wunschFilm != null && !wunschFilm.isEmpty() && !wunschFilm.equals(offen)) {
            return "{\"error\":\"film mismatch: angefragt '" + escape(wunschFilm)
                + "', offen '" + escape(offen) + "\",\"openFilm\":\"" + escape(offen) + "\"}";
        }

        File dir = Readback.shotsDir();
        // A negative cursor is restored as 0.
        int cursorVorher = Math.max(0, panel.getCursor());
        int geschrieben = 0;
        String ersterFehler = null;
        long t0 = System.nanoTime();

        // Abbrechen, wenn die BBS-Kamera von aussen gefahren wird
        final String guard = WeltPassKlammer.besitzGuard();
        // This check comes before anwenden, so returning here leaves nothing to undo.
        if (guard != null) {
            return guard;
        }

        WeltPassKlammer klammer = new WeltPassKlammer(panel);
        klammer.anwenden();
        try {
            // Export-Groesse einmal vor allen Frames anwenden
            if (export) {
                RenderThread.submit(() -> {
                    UIFilmPanel.applyExportSizeToBBS();
                    return "";
                });
            }

            for (int i = 0; i < frames; i++) {
                int index = start + i;
                // Frame-Index in 20-Tick-Zeit: ganzer Tick fuer den Cursor, Rest als Teil-Tick
                int zaehler = index * 20;
                int tick = zaehler / fps;
                float rest = (float) (zaehler % fps) / fps;
                // The forced sub-tick is set before the cursor moves and before the capture, so
                // the captured frame already uses it.
                SubTick.setzen(rest);
                RenderThread.submit(() -> {
                    panel.setCursor(tick);
                    return "";
                });
                File ziel = new File(dir, basis + "_" + String.format("%04d", index) + ".png");
                String json = WorldShot.fangen(ziel.getAbsolutePath());
                // Only a successful capture JSON contains a "path" key; every error JSON lacks it.
                if (json.contains("\"path\"")) {
                    geschrieben++;
                } else if (ersterFehler == null) {
                    ersterFehler = json;
                }
            }
        } finally {
            // The sub-tick is released and replays, POV and cursor are restored even when a
            // capture throws.
            SubTick.loesen();
            klammer.zuruecknehmen(cursorVorher);
        }

        long ms = (System.nanoTime() - t0) / 1_000_000;
        // With frames <= 0 the loop never runs, and ok is true with 0 written.
        boolean ok = geschrieben == frames;
        StringBuilder sb = new StringBuilder();
        sb.append("{\"ok\":").append(ok)
            .append(",\"film\":\"").append(escape(offen)).append('"')
            .append(",\"start\":").append(start)
            .append(",\"frames\":").append(frames)
            .append(",\"fps\":").append(fps)
            .append(",\"written\":").append(geschrieben)
            .append(",\"dir\":\"").append(escape(dir.getAbsolutePath())).append('"')
            .append(",\"pattern\":\"").append(escape(basis)).append("_%04d.png\"")
            .append(",\"ms\":").append(ms)
            .append(",\"restoredCursor\":").append(cursorVorher);
        if (ersterFehler != null) {
            // ersterFehler is already a JSON object, so it is inserted without quotes.
            sb.append(",\"firstError\":").append(ersterFehler);
        }
        sb.append('}');
        return sb.toString();
    }

    private static UIFilmPanel film() {
        UIDashboard dashboard = BBSModClient.getDashboardIfCreated();
        if (dashboard == null) {
            return null;
        }
        UIFilmPanel panel = dashboard.getPanel(UIFilmPanel.class);
        // Nur ein Film-Panel mit geladenem Film zaehlt
        return panel != null && panel.getData() != null ? panel : null;
    }

    /** Parst eine ganze Zahl; bei {@code null}, leer oder ungueltig {@code sonst}. */
    private static int zahl(String s, int sonst) {
        if (s == null || s.isEmpty()) {
            return sonst;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return sonst;
        }
    }

    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
