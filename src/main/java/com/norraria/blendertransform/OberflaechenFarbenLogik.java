/*
 * Supplies a fixed blue for the icon accent and the scrollbar, keeping the scrollbar's original
 * alpha.
 */
package com.norraria.blendertransform;

/** Ersatz-Blau fuer Icon-Akzent und Scrollbalken der Oberflaeche. */
public final class OberflaechenFarbenLogik {
    private OberflaechenFarbenLogik() {}

    public static int iconAkzent() {
        return 0xFF4D9CFF;
    }

    public static int scrollbalken(int original) {
        int alpha = (original >>> 24) & 0xFF;
        // Alpha 0 becomes 255, so 0x00112233 yields 0xFF4D9CFF while 0x80112233 yields 0x804D9CFF.
        if (alpha == 0) {
            alpha = 255;
        }

        return (alpha << 24) | 0x4D9CFF;
    }
}
