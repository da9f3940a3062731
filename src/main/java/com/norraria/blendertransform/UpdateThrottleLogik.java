package com.norraria.blendertransform;

import com.norraria.bbstools.client.blender.MixinBruecke;
import com.norraria.bbstools.perf.BBSPerfConfig;

import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.entities.IEntity;

/**
 * Helfer fuer {@code UpdateThrottleMixin}.
 */
public final class UpdateThrottleLogik {

    private static final String FELD_LAST_TICK  = "bbstools$lastAppliedTick";
    private static final String FELD_LAST_APPLY_MS = "bbstools$lastApplyMs";

    private UpdateThrottleLogik() {}

    /**
     * @return {@code true}, wenn das Update uebersprungen werden soll;
     *         {@code false}, wenn es normal laufen soll.
     */
    public static boolean throttleUpdate(Object ziel) {
        if (!BBSPerfConfig.ENABLE_EDITOR_UPDATE_THROTTLE) return false;

        // Waehrend der Wiedergabe wird nie gedrosselt.
        Object controller = MixinBruecke.feldLesen(ziel, "controller");
        if (controller == null) return false;
        boolean playing;
        try {
            // A controller without isPlaying, or one returning null, throws and is caught here.
            // The update then runs unthrottled.
            playing = (Boolean) controller.getClass().getMethod("isPlaying").invoke(controller);
        } catch (Throwable ignored) {
            return false;
        }
        if (playing) return false;

        // Aktuellen Tick per Reflexion holen.
        int t;
        try {
            // If getTick is missing or fails, the update always runs.
            t = (Integer) ziel.getClass().getMethod("getTick").invoke(ziel);
        } catch (Throwable ignored) {
            return false;
        }

        long now = System.currentTimeMillis();
        Object gespeicherterTick = MixinBruecke.feldLesen(ziel, FELD_LAST_TICK);
        // MIN_VALUE means "never applied", so the first call for a target always runs the update.
        int lastAppliedTick = (gespeicherterTick instanceof Integer i) ? i : Integer.MIN_VALUE;

        // A new tick always runs the update and records both the tick and the time.
        if (t == lastAppliedTick) {
            // Gleicher Tick: nur das ausgewaehlte Replay neu anwenden und das Update ueberspringen.
            if (BBSPerfConfig.ENABLE_PARK_SELECTED_ONLY_REAPPLY) {
                reapplySelected(ziel, t, controller);
                // The skip is counted even when reapplySelected returns early without applying
                // anything.
                BBSPerfConfig.editorUpdateSkips++;
                return true;
            }
            // Sonst hoechstens alle 500 ms ein Update beim gleichen Tick.
            Object gespeicherteMs = MixinBruecke.feldLesen(ziel, FELD_LAST_APPLY_MS);
            long lastApplyMs = (gespeicherteMs instanceof Long l) ? l : 0L;
            // For example, with the last update at 1000 ms, a call at 1400 is skipped and a call
            // at 1500 runs.
            if (now - lastApplyMs < 500L) {
                BBSPerfConfig.editorUpdateSkips++;
                return true;
            }
        }

        // The time is refreshed only when an update runs, so the 500 ms window counts from the
        // last real update.
        MixinBruecke.feldSchreiben(ziel, FELD_LAST_TICK,     t);
        MixinBruecke.feldSchreiben(ziel, FELD_LAST_APPLY_MS, now);
        return false;
    }

    private static void reapplySelected(Object ziel, int tick, Object controller) {
        Object er = BBSPerfConfig.currentEntityRef;
        Object rp = BBSPerfConfig.currentReplay;
        if (!(er instanceof IEntity ent)
            || !(rp instanceof Replay rep)) {
            return;
        }
        // Die gerade gesteuerte Entity nicht ueberschreiben; Controller per Reflexion abfragen.
        try {
            if (controller != null) {
                Object controlled = controller.getClass().getMethod("getControlled").invoke(controller);
                // Compared by identity, so only the exact entity being controlled is left
                // untouched.
                if (ent == controlled) return;
            }
        } catch (Throwable ignored) {}
        // Keyframes des Replays fuer den Tick auf die Entity anwenden.
        try {
            rep.keyframes.apply(tick, ent);
            // Counted only after apply returned without an exception.
            BBSPerfConfig.parkSelectedReapplies++;
        } catch (Throwable ignored) {}
    }
}
