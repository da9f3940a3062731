/*
 * Draws a one-pixel cache bar along the bottom of a replay row: the controller entity at the row's
 * index reports its baked tick count, which is divided by the replay's expected ticks, and the
 * clamped fraction sets how much of a full-width RED bar is overdrawn in GREEN. Nothing is drawn
 * when army baking is off, for groups or disabled replays, when controller data is missing, or
 * when any step throws.
 */
package com.norraria.blendertransform;

import com.norraria.bbstools.client.bbs.fastpath.AnimationBakeCache;
import com.norraria.bbstools.client.bbs.fastpath.ReplayBakeUtil;
import com.norraria.bbstools.perf.BBSPerfConfig;

import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.film.controller.UIFilmController;
import braridor.bbs_mod.ui.framework.UIContext;

/**
 * Java-Logik-Helfer fuer {@code UIReplayListCacheBarMixin}.
 *
 * <p>Zeichnet unter jeder Replay-Zeile eine Leiste, die anzeigt, welcher Anteil
 * der erwarteten Ticks bereits im Bake-Cache liegt.</p>
 */
public final class UIReplayListCacheBarLogik {

    // Hoehe der Leiste in Pixeln und Farben (ARGB).
    private static final int BAR_H = 1;
    private static final int RED   = -2_999_236;   // 0xFFD23C3C — noch nicht gecacht
    private static final int GREEN = -12_788_646;  // 0xFF3CDC5A — gecachter Anteil

    private UIReplayListCacheBarLogik() {}

    /** Zeichnet die Cache-Leiste fuer die Replay-Zeile {@code i}. */
    public static void draw(UIFilmPanel panel, UIContext context, Replay element, int i, int areaX, int areaY, int areaW, int rowH, double scroll) {
        if (!BBSPerfConfig.ENABLE_ARMY_BAKE) return;
        if (element == null || element.isGroup.get() || !element.enabled.get()) return;
        if (panel == null) return;
        try {
            UIFilmController ctrl = panel.getController();
            Film film = panel.getData();
            if (ctrl == null || film == null) return;
            // The row index also serves as the entity index; an index outside the entity list
            // throws, and the catch then drops the bar.
            IEntity entity = ctrl.getEntities().get(i);
            if (entity == null) return;
            int cached = AnimationBakeCache.cachedCount(entity);
            int dur = ReplayBakeUtil.expectedTicks(
                element, film.camera.calculateDuration());
            // A zero duration yields 0 instead of dividing by zero; 50 cached of 200 ticks gives
            // 0.25, while 250 of 200 is clamped to 1.
            float frac = dur > 0 ? (float) cached / dur : 0f;
            if (frac < 0f) frac = 0f;
            if (frac > 1f) frac = 1f;

            // With areaY 100, i 3, rowH 20 and scroll 15 the row starts at 145, and the bar sits
            // on its last pixel line, 164.
            int rowY = areaY + i * rowH - (int) scroll;
            int barY = rowY + rowH - BAR_H;
            int x0 = areaX;
            int x1 = areaX + areaW;

            context.batcher.box(x0, barY, x1, barY + BAR_H, RED);
            int fillW = (int) ((x1 - x0) * frac);
            if (fillW > 0) {
                context.batcher.box(x0, barY, x0 + fillW, barY + BAR_H, GREEN);
            }
        } catch (Throwable ignored) {}
    }
}
