package com.norraria.blendertransform;

import com.norraria.bbstools.perf.BBSPerfConfig;

/**
 * Suspends wrapped save calls while a film is playing.
 *
 * <p><b>Kill-switches</b>: {@link BBSPerfConfig#ENABLE_SUSPEND_SAVE_WHILE_PLAYING}
 * AND {@link BBSPerfConfig#filmIsPlaying} — both must be true to suspend; either
 * one false → save proceeds verbatim (pass-through).</p>
 */
public final class SuspendSaveLogik {

    private SuspendSaveLogik() {}

    /**
     * Returns true IFF the editor flag is on AND a replay is currently
     * playing. The caller cancels the original save when this returns true.
     */
    public static boolean aussetzen() {
        // Either switch off lets the save run. The counter changes only when a save is suspended.
        if (!BBSPerfConfig.ENABLE_SUSPEND_SAVE_WHILE_PLAYING) return false;
        if (!BBSPerfConfig.filmIsPlaying)                  return false;
        // Counts every save that the caller cancels.
        BBSPerfConfig.suspendedSaves++;
        return true;
    }
}
