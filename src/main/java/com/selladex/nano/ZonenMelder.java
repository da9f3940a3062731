package com.selladex.nano;

import java.util.ArrayList;
import java.util.List;

/**
 * Sammelt anklickbare Pixel-Zonen in einer Bauphase: 'beginnen()' → Zonen melden → 'uebernehmen()'.
 * Zonen ohne Breite oder Hoehe werden ignoriert.
 */
public final class ZonenMelder {
    /** Eine anklickbare Pixel-Zone. */
    public record Zone(String id, float x, float y, float w, float h) {
    }

    private final List<Zone> aktiv = new ArrayList<>();
    private final List<Zone> imBau = new ArrayList<>();

    public void beginnen() {
        imBau.clear();
    }

    public void melden(String id, float x, float y, float w, float h) {
        // NaN sizes are also dropped, since every comparison with NaN is false.
        if (w > 0 && h > 0) {
            imBau.add(new Zone(id, x, y, w, h));
        }
    }

    public void uebernehmen() {
        aktiv.clear();
        aktiv.addAll(imBau);
    }

    public List<Zone> alle() {
        // This is the live list. Its contents are replaced on the next uebernehmen().
        return aktiv;
    }
}
