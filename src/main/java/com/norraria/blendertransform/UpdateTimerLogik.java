/*
 * Times one call on a target object: head stores System.nanoTime() in a field on that object
 * through MixinBruecke. rueckkehr reads the stamp, clears it, and adds the elapsed nanoseconds and
 * one frame to BBSPerfConfig's shared counters, so head must run first.
 */
package com.norraria.blendertransform;

import com.norraria.bbstools.client.blender.MixinBruecke;
import com.norraria.bbstools.perf.BBSPerfConfig;

/**
 * Logik der updateEntities-Mixin-Methoden.
 */
public final class UpdateTimerLogik {
    private UpdateTimerLogik() {}

    private static final String FELD_T0 = "bbstools$updTimerT0";

    public static void head(Object ziel) {
        MixinBruecke.feldSchreiben(ziel, FELD_T0, System.nanoTime());
    }

    public static void rueckkehr(Object ziel) {
        Object gespeichert = MixinBruecke.feldLesen(ziel, FELD_T0);
        long t0 = gespeichert instanceof Long ? (Long) gespeichert : 0L;
        // The field is cleared before the checks, so a second rueckkehr without a new head reads 0
        // and records nothing.
        MixinBruecke.feldSchreiben(ziel, FELD_T0, 0L);
        if (t0 <= 0L) return;
        long delta = System.nanoTime() - t0;
        // Messwerte außerhalb von 0 bis 50 ms werden verworfen
        if (delta < 0L || delta > 50_000_000L) return;
        BBSPerfConfig.updateEntitiesNsAccum += delta;
        BBSPerfConfig.updateEntitiesFrames += 1;
    }
}
