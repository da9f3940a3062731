package com.norraria.bbstools.kernel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sichtbare Fehler fuer die bruecken-handler: jede meldung wird pro schluessel
 * genau EINMAL geloggt. Ein deckel (200 einzigartige meldungen) begrenzt die menge.
 */
public final class BrueckenMeldung {
    private BrueckenMeldung() {}

    private static final Logger LOG = LoggerFactory.getLogger("bbstools-bruecke");

    /** obergrenze einzigartiger meldungen — schuetzt vor fehlerteppich. */
    private static final int DECKEL = 200;

    private static final Map<String, String> GEMELDET = new ConcurrentHashMap<>();
    private static volatile long verworfen;

    /** Meldet einen harten handler-fehler genau einmal (dedup pro schluessel). */
    public static void einmal(String schluessel, String grund, String bruecke,
                              String klasse, String methode) {
        einmal(schluessel, grund, bruecke, klasse, methode, null);
    }

    public static void einmal(String schluessel, String grund, String bruecke,
                              String klasse, String methode, Throwable ursache) {
        // A repeated key returns here and is not counted as dropped.
        if (GEMELDET.containsKey(schluessel)) return;
        // Cap reached: new keys are dropped and counted. The size check and the put are separate
        // steps, so concurrent callers can push the map a little past 200.
        if (GEMELDET.size() >= DECKEL) { verworfen++; return; }
        String meldung = bruecke + ": " + grund + " — " + klasse + "#" + methode
                + ". Der handler ist WIRKUNGSLOS, bis das behoben ist."
                + (ursache == null ? "" : " ursache: " + ursache);
        // putIfAbsent settles concurrent callers with the same key; only the one that inserts
        // logs.
        if (GEMELDET.putIfAbsent(schluessel, meldung) != null) return; // rennen: schon gemeldet
        LOG.error(meldung);
    }

    /** Hinweis (kein fehler): dedup, zaehlt nicht als verworfen. */
    public static void einmalHinweis(String schluessel, String text) {
        // Hints share the map and the cap with errors, so a hint key also blocks an error with the
        // same key. Past the cap a hint is dropped without counting.
        if (GEMELDET.containsKey(schluessel) || GEMELDET.size() >= DECKEL) return;
        if (GEMELDET.putIfAbsent(schluessel, text) != null) return;
        LOG.info(text);
    }

    public static int anzahl() {
        return GEMELDET.size();
    }

    /** Alle gesammelten meldungen als text zusammengefasst. */
    public static String zusammenfassung() {
        if (GEMELDET.isEmpty()) return "meldungen=0";
        StringBuilder sb = new StringBuilder("meldungen=").append(GEMELDET.size());
        if (verworfen > 0) sb.append(" (deckel erreicht, verworfen=").append(verworfen).append(")");
        // Map iteration order is not the order messages were reported.
        for (String m : GEMELDET.values()) {
            sb.append("\n  ").append(m);
        }
        return sb.toString();
    }
}
