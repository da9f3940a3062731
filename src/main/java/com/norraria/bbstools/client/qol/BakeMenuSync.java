package com.norraria.bbstools.client.qol;

import com.norraria.bbstools.perf.BBSPerfConfig;

import braridor.bbs_mod.BBSSettings;

/**
 * Mirrors the six BBS bake flags from {@link BBSSettings} into
 * {@link BBSPerfConfig}. The actual gameplay reads happen against
 * {@code BBSPerfConfig.*}, so to make the settings toggles take effect
 * {@link #tick()} polls the setting values and forwards changes.
 *
 * <p>The first pass primes the perf config with the current setting values.
 *
 * <p>Robustness contract: never throw out of {@link #tick()}. If reading or
 * applying any value fails, the rest of that pass is skipped.
 */
public final class BakeMenuSync {

    /**
     * Set only after a complete first pass; if a read or applyFullStack throws, the next tick
     * tries priming again.
     */
    private static boolean primed = false;
    private static boolean lastFastPath;
    private static boolean lastFastPathRender;
    private static boolean lastCrowdMode;
    private static boolean lastLod;
    private static boolean lastDistanceCulling;
    private static boolean lastArmyBake;

    private BakeMenuSync() {}

    public static void tick() {
        try {
            // All six settings are read before anything is written, so a failing read leaves
            // BBSPerfConfig untouched for this pass.
            boolean fp = BBSSettings.bakeFastPath.get();
            boolean fpr = BBSSettings.bakeFastPathRender.get();
            boolean crowd = BBSSettings.bakeCrowdMode.get();
            boolean lod = BBSSettings.bakeLod.get();
            boolean dc = BBSSettings.bakeDistanceCulling.get();
            boolean ab = BBSSettings.bakeArmyBake.get();

            if (!primed) {
                // First pass — copy current UI state into perf config flags.
                // An enabled army bake applies the full perf stack; otherwise
                // only the army-bake flag itself is switched off.
                BBSPerfConfig.ENABLE_FAST_PATH           = fp;
                BBSPerfConfig.ENABLE_FAST_PATH_RENDER    = fpr;
                BBSPerfConfig.UI_REPLAY_LIST_CROWD_MODE  = crowd;
                BBSPerfConfig.ENABLE_LOD                 = lod;
                BBSPerfConfig.ENABLE_DISTANCE_CULLING    = dc;
                if (ab) BBSPerfConfig.applyFullStack(true);
                else    BBSPerfConfig.ENABLE_ARMY_BAKE = false;

                lastFastPath          = fp;
                lastFastPathRender    = fpr;
                lastCrowdMode         = crowd;
                lastLod               = lod;
                lastDistanceCulling   = dc;
                lastArmyBake          = ab;
                primed = true;
                return;
            }

            // Subsequent passes — forward only on change.
            if (fp  != lastFastPath)        { BBSPerfConfig.ENABLE_FAST_PATH        = fp;  lastFastPath        = fp; }
            if (fpr != lastFastPathRender)  { BBSPerfConfig.ENABLE_FAST_PATH_RENDER = fpr; lastFastPathRender = fpr; }
            if (crowd != lastCrowdMode)     { BBSPerfConfig.UI_REPLAY_LIST_CROWD_MODE = crowd; lastCrowdMode = crowd; }
            if (lod != lastLod)             { BBSPerfConfig.ENABLE_LOD              = lod; lastLod = lod; }
            if (dc  != lastDistanceCulling) { BBSPerfConfig.ENABLE_DISTANCE_CULLING = dc;  lastDistanceCulling = dc; }
            // Only lastArmyBake is updated here; the other last* fields follow the settings, not
            // BBSPerfConfig, so a flag changed by applyFullStack is forwarded again only when its
            // own setting changes.
            if (ab  != lastArmyBake)        { BBSPerfConfig.applyFullStack(ab);              lastArmyBake = ab;  }
        } catch (Throwable ignored) {
            // Never propagate — settings menu must stay operable.
        }
    }
}
