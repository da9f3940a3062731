/*
 * Wraps NanoVG drawing calls into single-call pens for filled and stroked rounded rectangles,
 * raised and sunken widget looks, lines, circles, triangles, text and linear or radial gradients.
 * Every method takes the NanoVG context handle and begins its own path, so calls may follow one
 * another in any order, and later calls paint over earlier ones. Colours are passed as packed ints
 * and converted by farbe into an NVGColor allocated on a MemoryStack frame, which the try block
 * pops when the draw ends. The composite widget pens build on flaeche, flaecheArgb and a stroke,
 * and schriftmass uses textBreite for each requested size.
 */
package com.selladex.nano;

import org.lwjgl.nanovg.NVGColor;
import org.lwjgl.nanovg.NVGPaint;
import org.lwjgl.nanovg.NanoVG;
import org.lwjgl.system.MemoryStack;

/**
 * Die nackten Zeichenstifte — Flaechen, Raender, Schrift, Farbverlaeufe.
 *
 * <p>Diese Schicht kennt nur NanoVG, keine UI.
 * Alles via {@link MemoryStack}, damit im Zeichen-Takt kein Muell entsteht.
 */
public final class NanoStifte {

    /**
     * Only static pens; no instances.
     */
    private NanoStifte() {}

    // ---------------------------------------------------------------------------------------------
    // Grundstifte
    // ---------------------------------------------------------------------------------------------

    public static void flaeche(final long vg, final float x, final float y, final float w, final float h,
                               final float radius, final int rgb) {
        // The stack frame owns the temporary colour; it is popped when the try block ends, after
        // the fill has been issued.
        try (MemoryStack s = MemoryStack.stackPush()) {
            NanoVG.nvgBeginPath(vg);
            NanoVG.nvgRoundedRect(vg, x, y, w, h, radius);
            // Alpha is fixed at 255, so the fill is opaque and any top byte in rgb is ignored by
            // farbe.
            NanoVG.nvgFillColor(vg, farbe(rgb, 255, NVGColor.malloc(s)));
            NanoVG.nvgFill(vg);
        }
    }

    /** Fuellt den Bereich zwischen Rechteck und abgerundetem Rechteck (die Ecken). */
    public static void eckenSaum(final long vg,
                                 final float x, final float y, final float w, final float h,
                                 final float radius, final int argb) {
        // Takes the top byte as alpha, e.g. 0x80000000 gives 128, half-transparent black.
        final int alpha = (argb >>> 24) & 0xFF;
        try (MemoryStack s = MemoryStack.stackPush()) {
            NanoVG.nvgBeginPath(vg);
            // Two subpaths: the full rectangle and, inside it, the rounded one.
            NanoVG.nvgRect(vg, x, y, w, h);
            NanoVG.nvgRoundedRect(vg, x, y, w, h, radius);
            // Marks the last subpath, the rounded rectangle, as a hole, so only the four corner
            // slivers outside the curves get filled.
            NanoVG.nvgPathWinding(vg, NanoVG.NVG_HOLE);
            NanoVG.nvgFillColor(vg, farbe(argb, alpha, NVGColor.malloc(s)));
            NanoVG.nvgFill(vg);
        }
    }

    /**
     * Same as flaeche, but the alpha comes from the top byte of argb rather than being opaque.
     */
    public static void flaecheArgb(final long vg, final float x, final float y, final float w, final float h,
                                   final float radius, final int argb) {
        // Splits 0x0FFFFFFF into rgb 0xFFFFFF and alpha 0x0F (15), a faint white.
        final int rgb = argb & 0xFFFFFF;
        final int alpha = (argb >>> 24) & 0xFF;
        try (MemoryStack s = MemoryStack.stackPush()) {
            NanoVG.nvgBeginPath(vg);
            NanoVG.nvgRoundedRect(vg, x, y, w, h, radius);
            NanoVG.nvgFillColor(vg, farbe(rgb, alpha, NVGColor.malloc(s)));
            NanoVG.nvgFill(vg);
        }
    }

    /**
     * Shorthand for a 1-pixel outline.
     */
    public static void rahmen(final long vg, final float x, final float y, final float w, final float h,
                              final float radius, final int rgb) {
        rahmen(vg, x, y, w, h, radius, 1f, rgb);
    }

    public static void rahmen(final long vg, final float x, final float y, final float w, final float h,
                              final float radius, final float strich, final int rgb) {
        try (MemoryStack s = MemoryStack.stackPush()) {
            NanoVG.nvgBeginPath(vg);
            // The stroke is centred on the path, so half of it lies outside the given bounds.
            NanoVG.nvgRoundedRect(vg, x, y, w, h, radius);
            NanoVG.nvgStrokeColor(vg, farbe(rgb, 255, NVGColor.malloc(s)));
            NanoVG.nvgStrokeWidth(vg, strich);
            NanoVG.nvgStroke(vg);
        }
    }

    /** Widget als Teil einer Gruppe: 0 rundet alle Ecken, 1 nur oben, 3 nur unten, sonst keine. */
    public static void widgetGruppe(final long vg, final float x, final float y, final float w, final float h,
                                    final float radius, final int fuellung, final float k, final int gruppe) {
        // ro is the top radius, ru the bottom one; group 2 or any other value gives square corners
        // on both ends, e.g. for a middle item in a stack.
        final float ro = (gruppe == 0 || gruppe == 1) ? radius : 0f;
        final float ru = (gruppe == 0 || gruppe == 3) ? radius : 0f;
        try (MemoryStack s = MemoryStack.stackPush()) {
            NanoVG.nvgBeginPath(vg);
            // NanoVG takes the radii as top-left, top-right, bottom-right, bottom-left, hence ro,
            // ro, ru, ru.
            NanoVG.nvgRoundedRectVarying(vg, x, y, w, h, ro, ro, ru, ru);
            NanoVG.nvgFillColor(vg, farbe(fuellung, 255, NVGColor.malloc(s)));
            NanoVG.nvgFill(vg);
        }
        // The highlight is drawn only when the top edge is the group's outer top edge (groups 0
        // and 1).
        if (gruppe == 0 || gruppe == 1) {
            // Inset by 0.6 of the top radius on each side so the strip stays inside the rounded
            // corners: with x 10, w 100 and ro 4 it runs from 12.4 with width 95.2 and is at least
            // 1 pixel high.
            flaecheArgb(vg, x + ro * 0.6f, y, w - ro * 1.2f, Math.max(1f, k), 0f, 0x0FFFFFFF);
        }
        try (MemoryStack s = MemoryStack.stackPush()) {
            NanoVG.nvgBeginPath(vg);
            // Shifting in by half the stroke width k keeps the outline inside the widget; with k 2
            // the path is (x+1, y+1, w-2, h-2).
            NanoVG.nvgRoundedRectVarying(vg, x + 0.5f * k, y + 0.5f * k, w - k, h - k,
                    Math.max(0f, ro - 0.5f * k), Math.max(0f, ro - 0.5f * k),
                    Math.max(0f, ru - 0.5f * k), Math.max(0f, ru - 0.5f * k));
            // Black at alpha 115, a partly transparent dark edge.
            NanoVG.nvgStrokeColor(vg, farbe(0x000000, 115, NVGColor.malloc(s)));
            NanoVG.nvgStrokeWidth(vg, Math.max(1f, k));
            NanoVG.nvgStroke(vg);
        }
    }

    /**
     * Raised widget: fill, then highlight, then border, in that order so the border lies on top of
     * both.
     */
    public static void widget(final long vg, final float x, final float y, final float w, final float h,
                              final float radius, final int fuellung, final float k) {
        flaeche(vg, x, y, w, h, radius, fuellung);
        // Helle Oberkante als Glanzlicht, danach dunkler Rand.
        flaecheArgb(vg, x + radius * 0.6f, y, w - radius * 1.2f, Math.max(1f, k), 0f, 0x0FFFFFFF);
        try (MemoryStack s = MemoryStack.stackPush()) {
            NanoVG.nvgBeginPath(vg);
            // The inset path and shrunken radius keep the stroke within x..x+w and y..y+h.
            NanoVG.nvgRoundedRect(vg, x + 0.5f * k, y + 0.5f * k, w - k, h - k,
                    Math.max(0f, radius - 0.5f * k));
            NanoVG.nvgStrokeColor(vg, farbe(0x000000, 115, NVGColor.malloc(s)));
            NanoVG.nvgStrokeWidth(vg, Math.max(1f, k));
            NanoVG.nvgStroke(vg);
        }
    }

    /**
     * Sunken counterpart of widget: a dark strip along the top and a faint light strip along the
     * bottom, with no border stroke.
     */
    public static void vertiefung(final long vg, final float x, final float y, final float w, final float h,
                                  final float radius, final int fuellung, final float k) {
        flaeche(vg, x, y, w, h, radius, fuellung);
        // Innere Beschattung — gedrueckt statt erhoben.
        flaecheArgb(vg, x + radius * 0.6f, y, w - radius * 1.2f, Math.max(1f, k) * 1.5f, 0f, 0x33000000);
        // Placed so its bottom touches y + h; alpha 0x0A gives a very faint lift at the lower
        // edge.
        flaecheArgb(vg, x + radius * 0.6f, y + h - Math.max(1f, k), w - radius * 1.2f, Math.max(1f, k), 0f, 0x0AFFFFFF);
    }

    public static void linie(final long vg, final float x1, final float y1, final float x2, final float y2,
                             final float breite, final int rgb) {
        try (MemoryStack s = MemoryStack.stackPush()) {
            NanoVG.nvgBeginPath(vg);
            NanoVG.nvgMoveTo(vg, x1, y1);
            NanoVG.nvgLineTo(vg, x2, y2);
            NanoVG.nvgStrokeColor(vg, farbe(rgb, 255, NVGColor.malloc(s)));
            NanoVG.nvgStrokeWidth(vg, breite);
            NanoVG.nvgStroke(vg);
        }
    }

    /**
     * Filled opaque circle centred at (cx, cy).
     */
    public static void kreis(final long vg, final float cx, final float cy, final float r, final int rgb) {
        try (MemoryStack s = MemoryStack.stackPush()) {
            NanoVG.nvgBeginPath(vg);
            NanoVG.nvgCircle(vg, cx, cy, r);
            NanoVG.nvgFillColor(vg, farbe(rgb, 255, NVGColor.malloc(s)));
            NanoVG.nvgFill(vg);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Schrift
    // ---------------------------------------------------------------------------------------------

    /** Text links ausgerichtet, vertikal mittig am Punkt. */
    public static void text(final long vg, final String schrift, final float groesse,
                            final float x, final float y, final int rgb, final String inhalt, final Object unbenutzt) {
        try (MemoryStack s = MemoryStack.stackPush()) {
            // Face and size are set on the context state, so each text call sets them again itself
            // rather than relying on an earlier call.
            NanoVG.nvgFontFace(vg, schrift);
            NanoVG.nvgFontSize(vg, groesse);
            NanoVG.nvgTextAlign(vg, NanoVG.NVG_ALIGN_LEFT | NanoVG.NVG_ALIGN_MIDDLE);
            NanoVG.nvgFillColor(vg, farbe(rgb, 255, NVGColor.malloc(s)));
            NanoVG.nvgText(vg, x, y, inhalt);
        }
    }

    /** Textbreite per nvgTextBounds; 0 fuer leeren Text. */
    public static float textBreite(final long vg, final String schrift, final float groesse, final String inhalt) {
        // Null or empty text returns 0 without touching the context.
        if (inhalt == null || inhalt.isEmpty()) return 0f;
        NanoVG.nvgFontFace(vg, schrift);
        NanoVG.nvgFontSize(vg, groesse);
        final float[] grenzen = new float[4];
        // The value returned is the horizontal advance from origin 0; the bounds array is filled
        // but not read.
        final float advance = NanoVG.nvgTextBounds(vg, 0f, 0f, inhalt, grenzen);
        return advance;
    }

    /**
     * Fuer jede gewuenschte Groesse die Breite des Textes, als Paare (groesse, breite).
     * Ohne aktiven Kontext oder ohne Text ein leeres Feld.
     */
    public static float[] schriftmass(final String inhalt, final float[] groessen) {
        // A handle of 0 is taken as no active context and yields an empty array.
        final long vg = NanoKontext.holen();
        // An empty string is not caught here: it gives pairs whose width is 0 from textBreite.
        if (vg == 0 || inhalt == null) {
            return new float[0];
        }
        // Two slots per size: sizes 12 and 16 produce [12, w12, 16, w16].
        final float[] aus = new float[groessen.length * 2];
        for (int i = 0; i < groessen.length; i++) {
            aus[i * 2] = groessen[i];
            // Always measures with the font face "sans", whatever the caller draws with.
            aus[i * 2 + 1] = textBreite(vg, "sans", groessen[i], inhalt);
        }
        return aus;
    }

    /** Text links, vertikal mittig an mitteY, leicht nach unten versetzt. */
    public static void textInBox(final long vg, final String schrift, final float groesse,
                                 final float x, final float mitteY, final int rgb, final String inhalt) {
        // The 0.09 factor shifts the baseline slightly down; for size 20 that is 1.8 pixels below
        // mitteY.
        text(vg, schrift, groesse, x, mitteY + groesse * 0.09f, rgb, inhalt, null);
    }

    /** Text zentriert um mitteY, leicht nach unten versetzt. */
    public static void textMitteInBox(final long vg, final String schrift, final float groesse,
                                      final float x, final float mitteY, final int rgb, final String inhalt) {
        // Same downward shift as textInBox, but centred horizontally on x.
        textMitte(vg, schrift, groesse, x, mitteY + groesse * 0.09f, rgb, inhalt);
    }

    /** Text am Punkt zentriert (horizontal und vertikal mittig). */
    public static void textMitte(final long vg, final String schrift, final float groesse,
                                 final float x, final float y, final int rgb, final String inhalt) {
        try (MemoryStack s = MemoryStack.stackPush()) {
            NanoVG.nvgFontFace(vg, schrift);
            NanoVG.nvgFontSize(vg, groesse);
            NanoVG.nvgTextAlign(vg, NanoVG.NVG_ALIGN_CENTER | NanoVG.NVG_ALIGN_MIDDLE);
            NanoVG.nvgFillColor(vg, farbe(rgb, 255, NVGColor.malloc(s)));
            NanoVG.nvgText(vg, x, y, inhalt);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Farbverlaeufe
    // ---------------------------------------------------------------------------------------------

    public static void verlaufRundeck(final long vg, final float x, final float y, final float w, final float h,
                                      final float radius, final float gx1, final float gy1, final float gx2, final float gy2,
                                      final int rgbA, final int rgbB) {
        try (MemoryStack s = MemoryStack.stackPush()) {
            // The gradient end points are given separately from the shape, in the same
            // coordinates, so the gradient can span more or less than the rectangle; outside them
            // the end colours continue.
            final NVGPaint p = NanoVG.nvgLinearGradient(vg, gx1, gy1, gx2, gy2,
                    farbe(rgbA, 255, NVGColor.malloc(s)), farbe(rgbB, 255, NVGColor.malloc(s)), NVGPaint.malloc(s));
            NanoVG.nvgBeginPath(vg);
            NanoVG.nvgRoundedRect(vg, x, y, w, h, radius);
            NanoVG.nvgFillPaint(vg, p);
            NanoVG.nvgFill(vg);
        }
    }

    /**
     * Same as verlaufRundeck, with a circle as the shape.
     */
    public static void verlaufKreis(final long vg, final float cx, final float cy, final float r,
                                    final float gx1, final float gy1, final float gx2, final float gy2,
                                    final int rgbA, final int rgbB) {
        try (MemoryStack s = MemoryStack.stackPush()) {
            final NVGPaint p = NanoVG.nvgLinearGradient(vg, gx1, gy1, gx2, gy2,
                    farbe(rgbA, 255, NVGColor.malloc(s)), farbe(rgbB, 255, NVGColor.malloc(s)), NVGPaint.malloc(s));
            NanoVG.nvgBeginPath(vg);
            NanoVG.nvgCircle(vg, cx, cy, r);
            NanoVG.nvgFillPaint(vg, p);
            NanoVG.nvgFill(vg);
        }
    }

    /** Radialer Lichthof, von alphaInnen nach aussen transparent. */
    public static void lichtblase(final long vg, final float cx, final float cy, final float innenR, final float aussenR,
                                  final int rgb, final int alphaInnen) {
        try (MemoryStack s = MemoryStack.stackPush()) {
            // Full alphaInnen up to innenR, fading to alpha 0 at aussenR; both stops use the same
            // rgb.
            final NVGPaint p = NanoVG.nvgRadialGradient(vg, cx, cy, innenR, aussenR,
                    farbe(rgb, alphaInnen, NVGColor.malloc(s)), farbe(rgb, 0, NVGColor.malloc(s)), NVGPaint.malloc(s));
            NanoVG.nvgBeginPath(vg);
            // The circle reaches only to aussenR, where the gradient is already fully transparent,
            // so no hard edge shows.
            NanoVG.nvgCircle(vg, cx, cy, aussenR);
            NanoVG.nvgFillPaint(vg, p);
            NanoVG.nvgFill(vg);
        }
    }

    /** Gefuelltes Dreieck, z. B. fuer Pfeilkoepfe. */
    public static void dreieck(final long vg, final float x1, final float y1, final float x2, final float y2,
                               final float x3, final float y3, final int rgb) {
        try (MemoryStack s = MemoryStack.stackPush()) {
            NanoVG.nvgBeginPath(vg);
            NanoVG.nvgMoveTo(vg, x1, y1);
            NanoVG.nvgLineTo(vg, x2, y2);
            NanoVG.nvgLineTo(vg, x3, y3);
            // Closing the path makes the third edge explicit; the fill covers the triangle either
            // way.
            NanoVG.nvgClosePath(vg);
            NanoVG.nvgFillColor(vg, farbe(rgb, 255, NVGColor.malloc(s)));
            NanoVG.nvgFill(vg);
        }
    }

    // ---------------------------------------------------------------------------------------------

    public static NVGColor farbe(final int rgb, final int alpha, final NVGColor ziel) {
        // Each byte cast keeps the low 8 bits of the shifted value, so 0x336699 gives 0x33, 0x66
        // and 0x99 and any top byte is dropped; alpha 255 becomes byte -1, which NanoVG reads as
        // unsigned 255.
        return NanoVG.nvgRGBA((byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb, (byte) alpha, ziel);
    }
}
