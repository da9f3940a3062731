/*
 * Times the blob shadow through paired enter and exit calls, or tells the caller to skip it, in
 * which case the skip is counted instead of timed.
 */
package com.norraria.blendertransform;

import com.norraria.bbstools.perf.BBSPerfConfig;

/** Misst die Zeit des BBS-Blobschattens oder ueberspringt ihn ganz. */
public final class ModelShadowTimingLogik {
    private ModelShadowTimingLogik() {}

    /**
     * One static start time is shared by every caller, so enter/exit pairs must not overlap.
     */
    private static long shadowStartNs = 0L;

    public static boolean enter() {
        if (BBSPerfConfig.SKIP_BLOB_SHADOW) {
            BBSPerfConfig.bbsShadowSkipped++;
            return true;
        }
        shadowStartNs = System.nanoTime();
        return false;
    }

    public static void exit() {
        BBSPerfConfig.bbsShadowNsAccum += (System.nanoTime() - shadowStartNs);
        BBSPerfConfig.bbsShadowCalls++;
    }
}
