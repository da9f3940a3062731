package com.selladex.nano;

import java.util.function.IntConsumer;

/**
 * Gezeichnete Bausteine: Kopfzeile mit Editor-Auswahl, Feldzeile (Etikett links, Wert rechts, Füllbalken),
 * einklappbarer Panel-Kopf mit Kennzahl, Tooltip und Editor-Klappliste.
 */
public final class NanoBausteine {
    private NanoBausteine() {}

    /** Kopfzeile: Fläche + Editor-Auswahl; liefert die x-Position hinter der Auswahl. */
    public static float kopfzeile(long vg, float b, float k, String symbol) {
        // All sizes scale with k; at k = 1 the bar is 26 px high and the returned x is 8 + 43 =
        // 51.
        final float H = 26f * k;
        NanoStifte.flaeche(vg, 0, 0, b, H, 7f * k, NanoDesign.KOPF);
        // untere Ecken ohne Rundung überdecken
        NanoStifte.flaeche(vg, 0, H - 7f * k, b, 7f * k, 0f, NanoDesign.KOPF);
        // ey = 4k / 2 = 2k centres the 22k selector inside the 26k bar.
        float ex = 8f * k, ey = 4f * k / 2f;
        NanoStifte.widget(vg, ex, ey, 37f * k, 22f * k, NanoDesign.R_WIDGET * k, NanoDesign.WIDGET, k);
        NanoSymbole.symbol(vg, symbol, ex + 11f * k, ey + 11f * k, NanoDesign.TXT, k);
        NanoSymbole.pfeilAb(vg, ex + 28f * k, ey + 11f * k, NanoDesign.TXT_DIM, k);
        return ex + 43f * k;
    }

    /** Feldzeile: Etikett links, Wert rechts, optional Achsenpunkt (0 = keiner) und Füllbalken (fuellung < 0 = keiner). */
    public static void feld(long vg, float x, float y, float b, float k, String etikett, String wert, int achsPunkt, float fuellung) {
        feld(vg, x, y, b, k, etikett, wert, achsPunkt, fuellung, 0);
    }

    /** Wie oben, mit Gruppenform für {@code widgetGruppe}. */
    public static void feld(long vg, float x, float y, float b, float k, String etikett, String wert, int achsPunkt, float fuellung, int gruppe) {
        NanoStifte.widgetGruppe(vg, x, y, b, 20f * k, NanoDesign.R_WIDGET * k, NanoDesign.FELD, k, gruppe);
        if (fuellung >= 0f) { // Füllbalken von links
            // The fraction is clamped to 0..1, so 1.4 fills the whole width b and 0.25 fills a
            // quarter.
            float fb = Math.max(0f, Math.min(1f, fuellung)) * b;
            NanoStifte.flaecheArgb(vg, x, y, fb, 20f * k, NanoDesign.R_WIDGET * k, 0x8C4772B3);
        }
        float tx = x + 8f * k;
        // The axis value is used as the dot colour; with a dot the label starts 12k further right.
        if (achsPunkt != 0) {
            NanoStifte.kreis(vg, tx + 3f * k, y + 20f * k / 2f, 3.5f * k, achsPunkt);
            tx += 12f * k;
        }
        float rechts = x + b - 8f * k;
        float wertB = 0f;
        String w = wert;
        // Stays true without a value, so a lone label still gets the full row.
        boolean beide = true;
        if (w != null && !w.isEmpty()) {
            // Wert auf 60 % der Breite kürzen
            w = NanoDesign.kuerzen(w, b * 0.60f, 11f * k);
            wertB = NanoDesign.breite(w, 11f * k);
            beide = rechts - wertB - 8f * k - tx > 16f * k; // Platz für das Etikett bleibt - sonst nur der Wert
            boolean ohneEtikett = (etikett == null || etikett.isEmpty()); // ohne Etikett steht der Wert mittig
            if (ohneEtikett) NanoStifte.textMitteInBox(vg, NanoDesign.SANS, 11f * k, x + b / 2f, y + 20f * k / 2f, NanoDesign.TXT_MAX, w);
            else NanoStifte.textInBox(vg, NanoDesign.SANS, 11f * k, beide ? rechts - wertB : tx, y + 20f * k / 2f, NanoDesign.TXT_MAX, w);
        }
        // When beide is false the value was drawn at tx instead, so the label is dropped rather
        // than overlapped.
        if (beide && etikett != null) {
            float platzEtikett = rechts - wertB - 8f * k - tx; // Etikett kürzt sich auf den echten Rest
            NanoStifte.textInBox(vg, NanoDesign.SANS, 11f * k, tx, y + 20f * k / 2f, 0xC9C9C9, NanoDesign.kuerzen(etikett, platzEtikett, 11f * k));
        }
    }

    /** Panel-Kopf: Pfeil + Titel + Kennzahl rechts; offen = Pfeil ab, sonst Pfeil rechts. Liefert die Höhe. */
    public static float panelKopf(long vg, float x, float y, float b, float k, String titel, boolean offen, String kennzahl) {
        float h = 23f * k;
        NanoStifte.widgetGruppe(vg, x, y, b, h, NanoDesign.R_PANEL * k, NanoDesign.PANELKOPF, k, offen ? 1 : 0);
        if (offen) NanoSymbole.pfeilAb(vg, x + 12f * k, y + h / 2f, NanoDesign.TXT_DIM, k);
        else NanoSymbole.pfeilRechts(vg, x + 12f * k, y + h / 2f, NanoDesign.TXT_DIM, k);
        NanoStifte.textInBox(vg, NanoDesign.BOLD, 11.5f * k, x + 22f * k, y + h / 2f, NanoDesign.TXT, titel);
        if (kennzahl != null && !kennzahl.isEmpty()) {
            // Estimated at 5.2k per character, i.e. 0.52 × the 10k font size, the same ratio as
            // NanoDesign.breite.
            float kb = kennzahl.length() * 5.2f * k;
            NanoStifte.textInBox(vg, NanoDesign.SANS, 10f * k, x + b - 9f * k - kb, y + h / 2f, NanoDesign.TXT_OFF, kennzahl);
        }
        return h;
    }

    /** Tooltip aus {x, y, text, taste}: unter dem Cursor, an den Schirmrändern eingefangen. */
    public static void tooltip(long vg, int flaecheB, int flaecheH, float k, Object[] faellig) {
        if (faellig == null) return;
        // Indices 0–3 must hold x and y as Float and text and key as String; other types fail the
        // casts.
        String text = (String) faellig[2], taste = (String) faellig[3];
        boolean zweizeilig = taste != null && !taste.isEmpty();
        float tb = NanoDesign.breite(text, 11f * k), kb = zweizeilig ? NanoDesign.breite(taste, 10f * k) : 0f;
        // Two lines need 34k (baselines at 14k and 28k), one needs 21k; width is the wider line
        // plus 18k.
        float b = Math.max(tb, kb) + 18f * k, h = (zweizeilig ? 34f : 21f) * k;
        float x = (Float) faellig[0], y = (Float) faellig[1] + 4f * k;
        x = Math.min(x, flaecheB - b - 4f * k); // am rechten Rand eingefangen
        // Applied after the right-edge clamp, so on a surface narrower than the tooltip the 4k
        // left margin wins.
        x = Math.max(4f * k, x);
        if (y + h > flaecheH) y = Math.max(4f * k, y - h - 8f * k); // am unteren Rand nach OBEN kippen
        NanoStifte.flaecheArgb(vg, x + k, y + k, b, h, 4f * k, 0x66000000); // Schlagschatten
        NanoStifte.widget(vg, x, y, b, h, 4f * k, 0x1E1E1E, k);
        NanoStifte.text(vg, NanoDesign.SANS, 11f * k, x + 9f * k, y + 14f * k, NanoDesign.TXT, text, null);
        if (zweizeilig) NanoStifte.text(vg, NanoDesign.SANS, 10f * k, x + 9f * k, y + 28f * k, NanoDesign.TXT_OFF, taste, null);
    }

    /** Editor-Klappliste: je Eintrag Symbol + Name, aktiver Eintrag blau; ein Klick ruft {@code wahl} mit dem Index.
     *  Liefert die Höhe. */
    public static float editorKlappe(long vg, NanoFlaeche f, float x, float y, float k, String[][] eintraege, int aktiv, IntConsumer wahl) {
        // Height grows with the entries: 3 entries at k = 1 give 3 × 22 + 8 = 74.
        float b = 150f * k, zeile = 22f * k, hoehe = eintraege.length * zeile + 8f * k;
        NanoStifte.flaecheArgb(vg, x + 2f * k, y + 3f * k, b, hoehe, 6f * k, 0x66000000); // Schatten
        NanoStifte.flaeche(vg, x, y, b, hoehe, 6f * k, NanoDesign.MENUE);
        NanoStifte.rahmen(vg, x, y, b, hoehe, 6f * k, 0x101010);
        for (int i = 0; i < eintraege.length; i++) {
            float zy = y + 4f * k + i * zeile;
            boolean an = i == aktiv;
            if (an) NanoStifte.widget(vg, x + 3f * k, zy, b - 6f * k, zeile, NanoDesign.R_WIDGET * k, NanoDesign.BLAU, k);
            NanoSymbole.symbol(vg, eintraege[i][0], x + 16f * k, zy + zeile / 2f, an ? NanoDesign.TXT_MAX : NanoDesign.TXT_DIM, k);
            NanoStifte.textInBox(vg, NanoDesign.SANS, 11.5f * k, x + 28f * k, zy + zeile / 2f, an ? NanoDesign.TXT_MAX : NanoDesign.TXT, eintraege[i][1]);
            // The lambda needs an effectively final copy of i so each zone reports its own index.
            final int idx = i;
            f.zone("editorwahl" + i, x, zy, b, zeile, () -> wahl.accept(idx));
        }
        return hoehe;
    }
}
