/*
 * Draws small vector icons by turning a symbol name into a fixed series of NanoStifte calls for
 * lines, circles, triangles and rounded frames placed around a centre point. Every offset, radius
 * and stroke width is a constant multiplied by k, so one shape definition serves every size. The
 * shown shapes reach at most about 7k from (cx, cy). The vg handle and colour are passed unchanged
 * to each drawing call. Names that symbol does not match fall through to
 * NanoSymboleTransport.symbol, so callers use one entry point for both icon sets.
 */
package com.selladex.nano;

/**
 * Vektorsymbole aus NanoVG-Pfaden. Transportsymbole (Wiedergabe, Aufnahme, Sprung, Schleife) liegen in
 * {@link NanoSymboleTransport}.
 */
public final class NanoSymbole {
    /**
     * Private, so the class serves only as a holder of static drawing methods and is never
     * instantiated.
     */
    private NanoSymbole() {
    }

    /** Kleiner Abwaertspfeil als Winkel, Mittelpunkt (cx, cy). */
    public static void pfeilAb(long vg, float cx, float cy, int farbe, float k) {
        // w is the chevron's half-width and hh its half-height. With k = 2 the two strokes run
        // (cx-6, cy-3) → (cx, cy+3) → (cx+6, cy-3), each 2.4 wide, and meet at the lower tip.
        float w = 3f * k;
        float hh = 1.5f * k;
        NanoStifte.linie(vg, cx - w, cy - hh, cx, cy + hh, 1.2f * k, farbe);
        NanoStifte.linie(vg, cx, cy + hh, cx + w, cy - hh, 1.2f * k, farbe);
    }

    /** Kleiner Rechtspfeil als Winkel, Mittelpunkt (cx, cy). */
    public static void pfeilRechts(long vg, float cx, float cy, int farbe, float k) {
        // This is the same chevron turned a quarter: hh now spans x and w spans y. With k = 2 the
        // tip sits at (cx+3, cy) and the arms reach back to cx-3 at cy-6 and cy+6.
        float hh = 1.5f * k;
        float w = 3f * k;
        NanoStifte.linie(vg, cx - hh, cy - w, cx + hh, cy, 1.2f * k, farbe);
        NanoStifte.linie(vg, cx + hh, cy, cx - hh, cy + w, 1.2f * k, farbe);
    }

    /** Zeichnet ein Vektor-Symbol mit Mittelpunkt (cx, cy); k = Skalierung. Unbekannte Arten gehen an NanoSymboleTransport. */
    public static void symbol(long vg, String art, float cx, float cy, int farbe, float k) {
        // A string switch throws NullPointerException for a null art before any case is tested;
        // any other unmatched text reaches the default branch.
        switch (art) {
            case "plus" -> {
                NanoStifte.linie(vg, cx - 4.5f * k, cy, cx + 4.5f * k, cy, 1.3f * k, farbe);
                NanoStifte.linie(vg, cx, cy - 4.5f * k, cx, cy + 4.5f * k, 1.3f * k, farbe);
            }
            case "menu" -> {
                // i = -1, 0, 1 gives three bars, each 10k wide, at vertical offsets -3.5k, 0 and
                // +3.5k.
                for (int i = -1; i <= 1; i++) {
                    NanoStifte.linie(vg, cx - 5f * k, cy + (i * 3.5f) * k, cx + 5f * k, cy + (i * 3.5f) * k, 1.3f * k, farbe);
                }
            }
            case "zahnrad" -> {
                // Ring mit feinem Innenloch.
                NanoStifte.rahmen(vg, cx - 4f * k, cy - 4f * k, 8f * k, 8f * k, 4f * k, 1.3f * k, farbe);
                // Both frames are placed by subtracting half their side from the centre, with the
                // fifth argument equal to that half side (4k, then 1.6k), so the two rings stay
                // concentric.
                NanoStifte.rahmen(vg, cx - 1.6f * k, cy - 1.6f * k, 3.2f * k, 3.2f * k, 1.6f * k, 1.3f * k, farbe);
            }
            case "voll" -> { // Vollbild: zwei Ecken nach aussen.
                // These two strokes form the upper-left corner: both start at (cx-5k, cy-5k) and
                // run 3.5k inward. The last two strokes mirror them at the lower-right corner.
                NanoStifte.linie(vg, cx - 5f * k, cy - 5f * k, cx - 5f * k, cy - 1.5f * k, 1.3f * k, farbe);
                NanoStifte.linie(vg, cx - 5f * k, cy - 5f * k, cx - 1.5f * k, cy - 5f * k, 1.3f * k, farbe);
                NanoStifte.linie(vg, cx + 5f * k, cy + 5f * k, cx + 5f * k, cy + 1.5f * k, 1.3f * k, farbe);
                NanoStifte.linie(vg, cx + 5f * k, cy + 5f * k, cx + 1.5f * k, cy + 5f * k, 1.3f * k, farbe);
            }
            case "raster" -> { // Rasternetz.
                // Two horizontal and two vertical strokes at ±1.7k split the 10k square into three
                // bands each way, forming a 3 by 3 grid without an outer border.
                NanoStifte.linie(vg, cx - 5f * k, cy - 1.7f * k, cx + 5f * k, cy - 1.7f * k, 1.0f * k, farbe);
                NanoStifte.linie(vg, cx - 5f * k, cy + 1.7f * k, cx + 5f * k, cy + 1.7f * k, 1.0f * k, farbe);
                NanoStifte.linie(vg, cx - 1.7f * k, cy - 5f * k, cx - 1.7f * k, cy + 5f * k, 1.0f * k, farbe);
                NanoStifte.linie(vg, cx + 1.7f * k, cy - 5f * k, cx + 1.7f * k, cy + 5f * k, 1.0f * k, farbe);
            }
            case "stift" -> { // Bleistift.
                NanoStifte.linie(vg, cx - 4f * k, cy + 4f * k, cx + 4f * k, cy - 4f * k, 1.6f * k, farbe);
                // This short stroke sits just past the lower-left end of the shaft and marks the
                // tip.
                NanoStifte.linie(vg, cx - 4.5f * k, cy + 4.5f * k, cx - 2.5f * k, cy + 3.5f * k, 1.3f * k, farbe);
            }
            case "replay" -> { // Figur: Kopf, Rumpf, Arme, Beine.
                // The head circle's bottom lies at cy-4.5k+1.8k = cy-2.7k, so the body, which
                // starts at cy-2.5k, leaves a 0.2k gap under it.
                NanoStifte.kreis(vg, cx, cy - 4.5f * k, 1.8f * k, farbe);
                NanoStifte.linie(vg, cx, cy - 2.5f * k, cx, cy + 1f * k, 1.3f * k, farbe);
                NanoStifte.linie(vg, cx - 3.2f * k, cy - 1f * k, cx + 3.2f * k, cy - 1f * k, 1.3f * k, farbe);
                NanoStifte.linie(vg, cx, cy + 1f * k, cx - 2.4f * k, cy + 5f * k, 1.3f * k, farbe);
                NanoStifte.linie(vg, cx, cy + 1f * k, cx + 2.4f * k, cy + 5f * k, 1.3f * k, farbe);
            }
            case "film" -> { // Filmklappe.
                // Unlike the zahnrad and bild frames, this call passes no extra width argument
                // before the colour. The frame spans 14k by 10k, and the bar at cy-1.5k together
                // with the two slanted strokes above it form the clapper.
                NanoStifte.rahmen(vg, cx - 7f * k, cy - 5f * k, 14f * k, 10f * k, 1.5f * k, farbe);
                NanoStifte.linie(vg, cx - 7f * k, cy - 1.5f * k, cx + 7f * k, cy - 1.5f * k, 1.0f * k, farbe);
                NanoStifte.linie(vg, cx - 3.5f * k, cy - 5f * k, cx - 4.5f * k, cy - 1.5f * k, 1.0f * k, farbe);
                NanoStifte.linie(vg, cx + 0.5f * k, cy - 5f * k, cx - 0.5f * k, cy - 1.5f * k, 1.0f * k, farbe);
            }
            case "kamera" -> {
                NanoStifte.rahmen(vg, cx - 7f * k, cy - 3.5f * k, 9f * k, 7f * k, 1.5f * k, farbe);
                // The body's right edge is cx-7k+9k = cx+2.5k, which is exactly where the
                // triangle's apex sits. The triangle widens to 7k tall at cx+7k, and the two
                // circles above the body are 3.5k apart.
                NanoStifte.dreieck(vg, cx + 2.5f * k, cy, cx + 7f * k, cy - 3.5f * k, cx + 7f * k, cy + 3.5f * k, farbe);
                NanoStifte.kreis(vg, cx - 4.5f * k, cy - 5.5f * k, 1.6f * k, farbe);
                NanoStifte.kreis(vg, cx - 1.0f * k, cy - 5.5f * k, 1.6f * k, farbe);
            }
            case "outliner" -> { // Baumliste mit drei Eintraegen.
                NanoStifte.kreis(vg, cx - 4f * k, cy - 4f * k, 1.4f * k, farbe);
                NanoStifte.linie(vg, cx - 1.5f * k, cy - 4f * k, cx + 5f * k, cy - 4f * k, 1.2f * k, farbe);
                NanoStifte.kreis(vg, cx, cy, 1.4f * k, farbe);
                NanoStifte.linie(vg, cx + 2.5f * k, cy, cx + 5f * k, cy, 1.2f * k, farbe);
                NanoStifte.kreis(vg, cx, cy + 4f * k, 1.4f * k, farbe);
                NanoStifte.linie(vg, cx + 2.5f * k, cy + 4f * k, cx + 5f * k, cy + 4f * k, 1.2f * k, farbe);
                // The connector starts at cy-2.6k, where the top bullet's 1.4k radius ends
                // (cy-4k+1.4k), and runs down to the level of the third bullet.
                NanoStifte.linie(vg, cx - 4f * k, cy - 2.6f * k, cx - 4f * k, cy + 4f * k, 1.2f * k, farbe);
            }
            case "props" -> { // Drei Schieberegler.
                // Three 12k tracks run at cy-4k, cy and cy+4k. The knobs sit at differing x
                // offsets (+2k, -2.5k and +3.5k), so the sliders show different positions.
                NanoStifte.linie(vg, cx - 6f * k, cy - 4f * k, cx + 6f * k, cy - 4f * k, 1.2f * k, farbe);
                NanoStifte.linie(vg, cx - 6f * k, cy, cx + 6f * k, cy, 1.2f * k, farbe);
                NanoStifte.linie(vg, cx - 6f * k, cy + 4f * k, cx + 6f * k, cy + 4f * k, 1.2f * k, farbe);
                NanoStifte.kreis(vg, cx + 2f * k, cy - 4f * k, 1.8f * k, farbe);
                NanoStifte.kreis(vg, cx - 2.5f * k, cy, 1.8f * k, farbe);
                NanoStifte.kreis(vg, cx + 3.5f * k, cy + 4f * k, 1.8f * k, farbe);
            }
            case "dopesheet" -> { // Drei Raute-Keyframes.
                for (int i = -1; i <= 1; i++) {
                    // dx steps through cx-5k, cx and cx+5k. Each pair of triangles shares the
                    // vertical diagonal from cy-2.6k to cy+2.6k and forms a diamond 5.2k wide, so
                    // neighbours placed 5k apart overlap by 0.2k.
                    float dx = cx + i * 5f * k;
                    NanoStifte.dreieck(vg, dx, cy - 2.6f * k, dx + 2.6f * k, cy, dx, cy + 2.6f * k, farbe);
                    NanoStifte.dreieck(vg, dx, cy - 2.6f * k, dx - 2.6f * k, cy, dx, cy + 2.6f * k, farbe);
                }
            }
            case "suche" -> { // Lupe.
                // The lens frame spans cx-4k to cx+3k, so it is centred 0.5k left of and above
                // (cx, cy). The handle starts at (cx+2.6k, cy+2.6k) and runs diagonally out to
                // +5k.
                NanoStifte.rahmen(vg, cx - 4f * k, cy - 4f * k, 7f * k, 7f * k, 3.5f * k, farbe);
                NanoStifte.linie(vg, cx + 2.6f * k, cy + 2.6f * k, cx + 5f * k, cy + 5f * k, 1.2f * k, farbe);
            }
            case "trichter" -> {
                // The triangle's apex is at cy+0.5k while the stem starts at cy, so the two
                // overlap by 0.5k. The stem then runs down to cy+4.5k.
                NanoStifte.dreieck(vg, cx - 5f * k, cy - 4.5f * k, cx + 5f * k, cy - 4.5f * k, cx, cy + 0.5f * k, farbe);
                NanoStifte.linie(vg, cx, cy, cx, cy + 4.5f * k, 1.8f * k, farbe);
            }
            case "auge" -> {
                // The outline is 12k by 6.8k, and its fifth argument of 3.4k is half the height.
                // The pupil has radius 2.2k.
                NanoStifte.kreis(vg, cx, cy, 2.2f * k, farbe);
                NanoStifte.rahmen(vg, cx - 6f * k, cy - 3.4f * k, 12f * k, 6.8f * k, 3.4f * k, farbe);
            }
            case "auge-aus" -> {
                // This is the same outline without the pupil, crossed by a diagonal from (cx-5k,
                // cy+4k) to (cx+5k, cy-4k).
                NanoStifte.rahmen(vg, cx - 6f * k, cy - 3.4f * k, 12f * k, 6.8f * k, 3.4f * k, farbe);
                NanoStifte.linie(vg, cx - 5f * k, cy + 4f * k, cx + 5f * k, cy - 4f * k, 1.3f * k, farbe);
            }
            case "schloss" -> {
                // The shackle frame runs from cy-5k with height 5k, so it ends at cy and overlaps
                // the top 1k of the body, which starts at cy-1k.
                NanoStifte.rahmen(vg, cx - 4f * k, cy - 1f * k, 8f * k, 6f * k, 1.4f * k, farbe);
                NanoStifte.rahmen(vg, cx - 2.3f * k, cy - 5f * k, 4.6f * k, 5f * k, 2.3f * k, farbe);
            }
            case "knochen" -> {
                // The knobs sit on one diagonal at (-4k, +4k) and (+4k, -4k). The shaft covers the
                // middle of that diagonal, between ±2.5k.
                NanoStifte.kreis(vg, cx - 4f * k, cy + 4f * k, 2f * k, farbe);
                NanoStifte.kreis(vg, cx + 4f * k, cy - 4f * k, 2f * k, farbe);
                NanoStifte.linie(vg, cx - 2.5f * k, cy + 2.5f * k, cx + 2.5f * k, cy - 2.5f * k, 1.3f * k, farbe);
            }
            case "persp" -> { // Perspektiv-Sechseck mit Mittelkante nach unten.
                // The six edges walk the hexagon from the top vertex (cx, cy-6k) through the right
                // side at +5.5k and back to the top. A final, thinner 1.0k stroke drops from the
                // centre to the bottom vertex.
                NanoStifte.linie(vg, cx, cy - 6f * k, cx + 5.5f * k, cy - 3f * k, 1.2f * k, farbe);
                NanoStifte.linie(vg, cx + 5.5f * k, cy - 3f * k, cx + 5.5f * k, cy + 3f * k, 1.2f * k, farbe);
                NanoStifte.linie(vg, cx + 5.5f * k, cy + 3f * k, cx, cy + 6f * k, 1.2f * k, farbe);
                NanoStifte.linie(vg, cx, cy + 6f * k, cx - 5.5f * k, cy + 3f * k, 1.2f * k, farbe);
                NanoStifte.linie(vg, cx - 5.5f * k, cy + 3f * k, cx - 5.5f * k, cy - 3f * k, 1.2f * k, farbe);
                NanoStifte.linie(vg, cx - 5.5f * k, cy - 3f * k, cx, cy - 6f * k, 1.2f * k, farbe);
                NanoStifte.linie(vg, cx, cy, cx, cy + 6f * k, 1.0f * k, farbe);
            }
            case "pfad" -> { // Bewegungspfad mit zwei Endpunkten.
                // The path bends at (cx-1k, cy-4k). The circles repeat the free end points (cx-6k,
                // cy+4k) and (cx+6k, cy+2k), so moving an end means changing both the line and its
                // circle.
                NanoStifte.linie(vg, cx - 6f * k, cy + 4f * k, cx - 1f * k, cy - 4f * k, 1.3f * k, farbe);
                NanoStifte.linie(vg, cx - 1f * k, cy - 4f * k, cx + 6f * k, cy + 2f * k, 1.3f * k, farbe);
                NanoStifte.kreis(vg, cx - 6f * k, cy + 4f * k, 1.5f * k, farbe);
                NanoStifte.kreis(vg, cx + 6f * k, cy + 2f * k, 1.5f * k, farbe);
            }
            case "flug" -> NanoStifte.dreieck(vg, cx - 6f * k, cy + 2f * k, cx + 6f * k, cy - 4f * k, cx + 1f * k, cy + 5f * k, farbe);
            case "teleport" -> { // Pfeil nach unten auf eine Zielflaeche.
                // The shaft runs from cy-6k to cy, and both barbs meet at its tip (cx, cy). The
                // target frame starts 1.5k below that tip.
                NanoStifte.linie(vg, cx, cy - 6f * k, cx, cy, 1.3f * k, farbe);
                NanoStifte.linie(vg, cx - 2.5f * k, cy - 2.5f * k, cx, cy, 1.3f * k, farbe);
                NanoStifte.linie(vg, cx + 2.5f * k, cy - 2.5f * k, cx, cy, 1.3f * k, farbe);
                NanoStifte.rahmen(vg, cx - 5f * k, cy + 1.5f * k, 10f * k, 5f * k, 2.5f * k, farbe);
            }
            case "ton" -> { // Lautsprecher-Keil ohne Schallwellen.
                // The cone's apex at cx-5k opens to a 10k-tall edge at cx+1k. The 3k by 6k frame
                // starts 1.5k further right, at cx+2.5k.
                NanoStifte.dreieck(vg, cx - 5f * k, cy, cx + 1f * k, cy - 5f * k, cx + 1f * k, cy + 5f * k, farbe);
                NanoStifte.rahmen(vg, cx + 2.5f * k, cy - 3f * k, 3f * k, 6f * k, 1.5f * k, farbe);
            }
            case "wuerfel" -> { // Kleiner Isometriekoerper.
                // The first six strokes trace the outer hexagon. The last three meet at (cx, cy)
                // to add the front vertical edge and the two upper inner edges.
                NanoStifte.linie(vg, cx - 5f * k, cy - 2.5f * k, cx, cy - 5.5f * k, 1.2f * k, farbe);
                NanoStifte.linie(vg, cx + 5f * k, cy - 2.5f * k, cx, cy - 5.5f * k, 1.2f * k, farbe);
                NanoStifte.linie(vg, cx - 5f * k, cy - 2.5f * k, cx - 5f * k, cy + 3f * k, 1.2f * k, farbe);
                NanoStifte.linie(vg, cx + 5f * k, cy - 2.5f * k, cx + 5f * k, cy + 3f * k, 1.2f * k, farbe);
                NanoStifte.linie(vg, cx - 5f * k, cy + 3f * k, cx, cy + 6f * k, 1.2f * k, farbe);
                NanoStifte.linie(vg, cx + 5f * k, cy + 3f * k, cx, cy + 6f * k, 1.2f * k, farbe);
                NanoStifte.linie(vg, cx, cy, cx, cy + 6f * k, 1.2f * k, farbe);
                NanoStifte.linie(vg, cx - 5f * k, cy - 2.5f * k, cx, cy, 1.2f * k, farbe);
                NanoStifte.linie(vg, cx + 5f * k, cy - 2.5f * k, cx, cy, 1.2f * k, farbe);
            }
            case "funken" -> { // Gestreute Punkte.
                // The five circles have radii from 1.0k to 1.6k and fixed, asymmetric offsets, so
                // the scatter looks the same on every draw.
                NanoStifte.kreis(vg, cx - 3.5f * k, cy - 3f * k, 1.6f * k, farbe);
                NanoStifte.kreis(vg, cx + 3.5f * k, cy - 1.5f * k, 1.2f * k, farbe);
                NanoStifte.kreis(vg, cx - 1f * k, cy + 3.5f * k, 1.4f * k, farbe);
                NanoStifte.kreis(vg, cx + 2f * k, cy + 4f * k, 1.0f * k, farbe);
                NanoStifte.kreis(vg, cx, cy - 0.5f * k, 1.0f * k, farbe);
            }
            case "bild" -> { // Bild: Rahmen, Kreis, zwei Berge.
                // Both mountains share the baseline cy+4k, which lies 0.5k inside the frame bottom
                // at cy+4.5k. The taller right peak, rising to cy-1k, overlaps the left one
                // between cx-1k and cx+1k.
                NanoStifte.rahmen(vg, cx - 6f * k, cy - 4.5f * k, 12f * k, 9f * k, 1.5f * k, 1.2f * k, farbe);
                NanoStifte.kreis(vg, cx - 2.5f * k, cy - 1.5f * k, 1.3f * k, farbe);
                NanoStifte.dreieck(vg, cx - 4f * k, cy + 4f * k, cx + 1f * k, cy + 4f * k, cx - 1.5f * k, cy + 0.5f * k, farbe);
                NanoStifte.dreieck(vg, cx - 1f * k, cy + 4f * k, cx + 5.5f * k, cy + 4f * k, cx + 2f * k, cy - 1f * k, farbe);
            }
            case "morph" -> { // Zwei ueberlappende runde Rahmen.
                // The two 7k by 8k frames start 5k apart horizontally, so they overlap by 2k in
                // the middle.
                NanoStifte.rahmen(vg, cx - 6f * k, cy - 4f * k, 7f * k, 8f * k, 3.5f * k, 1.2f * k, farbe);
                NanoStifte.rahmen(vg, cx - 1f * k, cy - 4f * k, 7f * k, 8f * k, 3.5f * k, 1.2f * k, farbe);
            }
            case "kurve" -> { // Kurve im Achsenkreuz.
                // The axes meet at (cx-5.5k, cy+4.5k). The curve is three straight segments
                // through (cx-4k, cy+2.5k), (cx-1k, cy-1k), (cx+1.5k, cy+1k) and (cx+4.5k, cy-4k).
                NanoStifte.linie(vg, cx - 5.5f * k, cy + 4.5f * k, cx - 5.5f * k, cy - 5f * k, 1.2f * k, farbe);
                NanoStifte.linie(vg, cx - 5.5f * k, cy + 4.5f * k, cx + 5.5f * k, cy + 4.5f * k, 1.2f * k, farbe);
                NanoStifte.linie(vg, cx - 4f * k, cy + 2.5f * k, cx - 1f * k, cy - 1f * k, 1.3f * k, farbe);
                NanoStifte.linie(vg, cx - 1f * k, cy - 1f * k, cx + 1.5f * k, cy + 1f * k, 1.3f * k, farbe);
                NanoStifte.linie(vg, cx + 1.5f * k, cy + 1f * k, cx + 4.5f * k, cy - 4f * k, 1.3f * k, farbe);
            }
            // Every name not listed above, including all transport names, is forwarded with the
            // same vg, centre, colour and scale.
            default ->
                NanoSymboleTransport.symbol(vg, art, cx, cy, farbe, k);
        }
    }
}
