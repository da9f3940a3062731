/*
 * Draws playback and transport icons with the same centre-plus-scale convention as NanoSymbole,
 * which forwards every name it does not match to this class. Each coordinate is a constant times k
 * around (cx, cy). Any name this switch does not match also ends up as a small dot of radius 2k,
 * so a misspelled non-null name still gives a visible mark rather than an exception.
 */
package com.selladex.nano;

/** Transportsymbole fuer NanoVG; unbekannte Arten werden als Punkt gezeichnet. */
public final class NanoSymboleTransport {
    private NanoSymboleTransport() {
    }

    /** Zeichnet ein Transportsymbol (cx, cy Mitte; k = Skalierung). */
    public static void symbol(long vg, String art, float cx, float cy, int farbe, float k) {
        switch (art) {
            // The triangle spans from cx-3.5k to cx+5k, so its tip lies farther from cx than its
            // base does.
            case "play" -> NanoStifte.dreieck(vg, cx - 3.5f * k, cy - 5f * k, cx + 5f * k, cy, cx - 3.5f * k, cy + 5f * k, farbe);
            case "pause" -> {
                // Each bar is 2.6k by 10k. The left bar ends at cx-1.4k and the right one starts
                // at cx+1.4k, leaving a 2.8k gap and making the pair span cx-4k to cx+4k.
                NanoStifte.flaeche(vg, cx - 4f * k, cy - 5f * k, 2.6f * k, 10f * k, 0.8f * k, farbe);
                NanoStifte.flaeche(vg, cx + 1.4f * k, cy - 5f * k, 2.6f * k, 10f * k, 0.8f * k, farbe);
            }
            case "rec" -> NanoStifte.kreis(vg, cx, cy, 4f * k, farbe);
            case "anfang" -> {
                // The bar stands at cx-4.5k and the left-pointing triangle's tip at cx-2.5k,
                // leaving 2k between them. ende mirrors this about cx.
                NanoStifte.linie(vg, cx - 4.5f * k, cy - 4.5f * k, cx - 4.5f * k, cy + 4.5f * k, 1.6f * k, farbe);
                NanoStifte.dreieck(vg, cx + 4.5f * k, cy - 4.5f * k, cx + 4.5f * k, cy + 4.5f * k, cx - 2.5f * k, cy, farbe);
            }
            case "ende" -> {
                NanoStifte.linie(vg, cx + 4.5f * k, cy - 4.5f * k, cx + 4.5f * k, cy + 4.5f * k, 1.6f * k, farbe);
                NanoStifte.dreieck(vg, cx - 4.5f * k, cy - 4.5f * k, cx - 4.5f * k, cy + 4.5f * k, cx + 2.5f * k, cy, farbe);
            }
            case "schritt-zurueck" -> NanoStifte.dreieck(vg, cx + 3.5f * k, cy - 4.5f * k, cx + 3.5f * k, cy + 4.5f * k, cx - 3.5f * k, cy, farbe);
            case "schritt-vor" -> NanoStifte.dreieck(vg, cx - 3.5f * k, cy - 4.5f * k, cx - 3.5f * k, cy + 4.5f * k, cx + 3.5f * k, cy, farbe);
            case "magnet" -> {
                // The frame's fifth argument of 4.5k is half its 9k width. The legs continue its
                // sides from cy+1k down to cy+5k, overlapping the frame, whose bottom is at cy+2k.
                NanoStifte.rahmen(vg, cx - 4.5f * k, cy - 5f * k, 9f * k, 7f * k, 4.5f * k, 1.5f * k, farbe);
                NanoStifte.linie(vg, cx - 4.5f * k, cy + 1f * k, cx - 4.5f * k, cy + 5f * k, 1.5f * k, farbe);
                NanoStifte.linie(vg, cx + 4.5f * k, cy + 1f * k, cx + 4.5f * k, cy + 5f * k, 1.5f * k, farbe);
            }
            case "schleife" -> {
                NanoStifte.rahmen(vg, cx - 5f * k, cy - 3.5f * k, 10f * k, 7f * k, 3.5f * k, 1.3f * k, farbe);
                // The arrowhead straddles the frame's top edge at cy-3.5k, spanning cy-5.5k to
                // cy-1.5k and pointing right to cx+4k.
                NanoStifte.dreieck(vg, cx + 1f * k, cy - 5.5f * k, cx + 1f * k, cy - 1.5f * k, cx + 4f * k, cy - 3.5f * k, farbe);
            }
            case "zwiebel" -> {
                NanoStifte.rahmen(vg, cx - 5f * k, cy - 4f * k, 6f * k, 8f * k, 2f * k, 1.2f * k, farbe);
                NanoStifte.rahmen(vg, cx - 1f * k, cy - 4f * k, 6f * k, 8f * k, 2f * k, 1.2f * k, farbe);
            }
            default -> {
                NanoStifte.kreis(vg, cx, cy, 2f * k, farbe);
            }
        }
    }
}
