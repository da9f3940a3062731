/*
 * Decides whether resolving the animator configuration is skipped because the last resolve was too
 * recent, counting each skip in the shared perf counters.
 */
package com.norraria.blendertransform;

import com.norraria.bbstools.perf.BBSPerfConfig;

/** Eine kurze Sperre verhindert das dauernde Neu-Aufloesen der Animator-Konfiguration. */
public final class ModelFormRendererAnimatorCacheLogik {
    private ModelFormRendererAnimatorCacheLogik() {}

    public static boolean throttled(long nowMs, long lastResolveMs) {
        if (!BBSPerfConfig.ENABLE_ANIMATOR_CONFIG_CACHE) {
            return false;
        }
        // The comparison is strict, so a gap exactly equal to the throttle resolves again; with a
        // throttle of 100, last 1000 and now 1050 skips.
        if (nowMs - lastResolveMs < BBSPerfConfig.ANIMATOR_CACHE_THROTTLE_MS) {
            BBSPerfConfig.animatorResolveSkips++;
            return true;
        }
        return false;
    }
}
