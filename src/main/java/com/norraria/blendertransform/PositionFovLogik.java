package com.norraria.blendertransform;

import com.norraria.bbstools.client.blender.MixinBruecke;
import com.norraria.bbstools.client.tracker.SprintFovState;

import braridor.bbs_mod.camera.data.Position;

import org.slf4j.LoggerFactory;

/**
 * Multipliziert das FOV einer Kamera-Position mit dem Sprint-FOV-Faktor des Trackers.
 */
public final class PositionFovLogik {
    private PositionFovLogik() {}

    /**
     * Liest den aktuellen Sprint-FOV-Faktor. Bei gesetztem manuellem Sprint-Flag gilt
     * ein fester Faktor; sonst wird der Faktor des TrackerClientClip per Reflexion
     * gelesen und interpoliert, bei Fehlern 1.
     */
    public static float sprintFaktor() {
        // A manual sprint overrides the tracker with a fixed 15 % FOV boost.
        if (SprintFovState.MANUAL_SPRINT) {
            return 1.15f;
        }

        try {
            // The clip's static fields are read by name. A missing class or field, or an access
            // failure, falls through to 1.
            Class<?> cls = Class.forName("braridor.bbs_mod.camera.clips.misc.TrackerClientClip");
            float factor = cls.getDeclaredField("sprintFovFactor").getFloat(null);
            float lastFactor = cls.getDeclaredField("lastSprintFovFactor").getFloat(null);
            float td = cls.getDeclaredField("currentTickDelta").getFloat(null);
            // Interpolates by the partial tick, e.g. last 1.0, current 1.2 and td 0.5 give 1.1.
            return lastFactor + (factor - lastFactor) * td;
        }
        catch (Throwable ignored) {}

        return 1.0f;
    }

    /**
     * Multipliziert {@code angle.fov} der Position in place mit dem Sprint-FOV-Faktor.
     *
     * @param ziel   die Position
     * @param camera das Kamera-Objekt, unbenutzt
     */
    public static void applySprintFov(Object ziel, Object camera) {
        try {
            float mul = sprintFaktor();
            // Factors within 0.001 of 1 leave the FOV unchanged and do not advance the log
            // counter.
            if (Math.abs(mul - 1.0f) < 0.001f) {
                return;
            }

            // A target that is not a Position throws here and is handled by the error branch
            // below.
            Position self = (Position) ziel;
            float origFov = self.angle.fov;
            float boosted = origFov * mul;
            self.angle.fov = boosted;

            // The per-target counter logs every 60th boost; errors share the counter but log only
            // every 600th.
            int logCount = zaehlerLesen(ziel);
            if (logCount % 60 == 0) {
                LoggerFactory.getLogger("bbstools/sprint-fov-position")
                    .info("[BBSDIAG/sprint-fov-position] event=boost orig={} mul={} boosted={}",
                        origFov, mul, boosted);
            }
            zaehlerSchreiben(ziel, logCount + 1);
        }
        catch (Throwable t) {
            int logCount = zaehlerLesen(ziel);
            if (logCount % 600 == 0) {
                LoggerFactory.getLogger("bbstools/sprint-fov-position")
                    .warn("[BBSDIAG/sprint-fov-position] event=error msg={}", t.toString());
            }
            zaehlerSchreiben(ziel, logCount + 1);
        }
    }

    private static int zaehlerLesen(Object ziel) {
        Object wert = MixinBruecke.feldLesen(ziel, "bbstools$logCount");
        return wert instanceof Integer ? (Integer) wert : 0;
    }

    private static void zaehlerSchreiben(Object ziel, int wert) {
        MixinBruecke.feldSchreiben(ziel, "bbstools$logCount", wert);
    }
}
