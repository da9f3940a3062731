package com.selladex.nano;

/**
 * Farben, Maße und Schriften der Nano-Oberfläche sowie einfache Textmaß-Helfer.
 */
public final class NanoDesign {
    private NanoDesign() {}

    /** RGB-Farben; A_* sind ARGB mit Alpha. */
    public static final int NAHT = 0x0D0D0D, TOPBAR = 0x161616, STATUSBAR = 0x191919, MENUE = 0x181818,
            EDITOR = 0x1D1D1D, REGION = 0x242424, KOPF = 0x2b2b2b, PANEL = 0x2f2f2f,
            PANELKOPF = 0x353535, WIDGET = 0x3D3D3D, WIDGET_HI = 0x4a4a4a, FELD = 0x505050, FELD_HI = 0x5b5b5b,
            TXT = 0xE0E0E0, TXT_DIM = 0x9C9C9C, TXT_OFF = 0x616161, TXT_MAX = 0xFFFFFF,
            BLAU = 0x4772B3, BLAU_HELL = 0x7FB0EF, ORANGE = 0xE8862D, BERNSTEIN = 0xFFC24D, ROT = 0xE5484D, GRUEN = 0x7CBF6B,
            ACHSE_X = 0xE25A4E, ACHSE_Y = 0x75B84E, ACHSE_Z = 0x4A8CD8,
            LINIE = 0x303030,
            A_AUSWAHL = 0x614772B3, A_ZEILE = 0x1F4772B3,
            HOVER = 0x2A2A2A;
    public static final float H_TOPBAR = 34f, H_KOPF = 26f, H_ZEILE = 22f, H_WIDGET = 20f, H_STATUS = 22f;
    public static final float R_WIDGET = 4f, R_PANEL = 6f, R_AREA = 7f;
    public static final String SANS = "sans", BOLD = "bold";

    /** Schmal: Breite unter 120 (skaliert). */
    public static boolean eng(float b, float k) { return b < 120f * k; }

    /** Kürzt auf die geschätzte Zeichenzahl und hängt "…" an; passen weniger als 2 Zeichen, bleibt der Text ungekürzt. */
    public static String kuerzen(String text, float platz, float groesse) {
        // 60 px at size 11 fits (int)(60 / 5.72) = 10 characters, which gives 9 characters plus
        // the ellipsis.
        int passt = (int) (platz / (groesse * 0.52f)); // geschätzte Zeichenbreite: 0,52 × Schriftgröße
        if (passt >= text.length() || passt < 2) return text;
        return text.substring(0, Math.max(1, passt - 1)) + "\u2026";
    }

    /**
     * Uses the same 0.52 ratio as kuerzen, so a shortened text's estimated width stays within its
     * platz.
     */
    public static float breite(String text, float groesse) {
        return text.length() * groesse * 0.52f; // geschätzte Zeichenbreite: 0,52 × Schriftgröße
    }
}
