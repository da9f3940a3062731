/*
 * Keeps clickable rectangles in two lists so that a new set can be built while hit tests still use
 * the previous one. bauBeginnen empties the build list, melden appends zones to it, and
 * uebernehmen replaces the active list with its contents. Until uebernehmen runs, treffe and alle
 * see only the last committed set.
 */
package com.selladex.nano;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Trefferzonen mit getrennter Bau- und Aktivliste. */
final class NanoZonen {
    record Zone(String id, float x, float y, float w, float h, Runnable aktion, String hinweis, String taste) {
    }

    private final List<Zone> aktiv = new ArrayList<>();
    private final List<Zone> imBau = new ArrayList<>();

    void bauBeginnen() {
        imBau.clear();
    }

    void melden(String id, float x, float y, float w, float h, Runnable aktion) {
        // Zones reported through this overload get empty strings for hinweis and taste.
        imBau.add(new Zone(id, x, y, w, h, aktion, "", ""));
    }

    void melden(String id, float x, float y, float w, float h, Runnable aktion, String hinweis, String taste) {
        imBau.add(new Zone(id, x, y, w, h, aktion, hinweis, taste));
    }

    void uebernehmen() {
        aktiv.clear();
        // imBau is not cleared here, so a second uebernehmen without bauBeginnen commits the same
        // zones again.
        aktiv.addAll(imBau);
    }

    List<Zone> alle() {
        // This is a read-only view over aktiv rather than a snapshot, so it reflects later
        // uebernehmen calls.
        return Collections.unmodifiableList(aktiv);
    }

    Zone treffe(float mx, float my) {
        // Any negative mx returns null without scanning. The bounds checks below are inclusive, so
        // a point on a border hits, and a zone of width 0 is hit along its line.
        if (mx < 0) {
            return null;
        }
        // Bei Ueberlappung gewinnt die zuletzt gemeldete Zone.
        for (int i = aktiv.size() - 1; i >= 0; i--) {
            Zone zone = aktiv.get(i);
            if (mx >= zone.x() && mx <= zone.x() + zone.w()
                    && my >= zone.y() && my <= zone.y() + zone.h()) {
                return zone;
            }
        }
        return null;
    }
}
