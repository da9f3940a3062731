package com.norraria.bbstools.client.perf;

import com.norraria.bbstools.perf.BBSPerfConfig;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>Replay-list crowd-mode state: the on/off switch backed by
 * {@link BBSPerfConfig#UI_REPLAY_LIST_CROWD_MODE} plus a per-frame counter of skipped
 * replay rows, tallied by replay type.
 */
public final class UIReplayCrowdModeState {

    private UIReplayCrowdModeState() { /* static-only */ }

    /** type name -> rows skipped this frame. */
    private static final Map<String, Integer> COUNTS = new LinkedHashMap<>();

    // --- Enable / disable ---------------------------------------------------

    /** Master on/off; reads the {@link BBSPerfConfig#UI_REPLAY_LIST_CROWD_MODE} flag. */
    public static boolean isEnabled() {
        return BBSPerfConfig.UI_REPLAY_LIST_CROWD_MODE;
    }

    /** Writes the {@link BBSPerfConfig#UI_REPLAY_LIST_CROWD_MODE} flag. */
    public static void setEnabled(boolean v) {
        BBSPerfConfig.UI_REPLAY_LIST_CROWD_MODE = v;
    }

    // --- Per-frame counter ----------------------------------------------------

    public static volatile long rowsSkippedThisFrame = 0;
    public static volatile long totalRowsSkipped     = 0;
    public static volatile long activeFrames         = 0;

    /** Begin a new frame — clears the per-type counters. */
    public static void beginFrame() {
        // Only per-frame data is cleared. totalRowsSkipped and activeFrames keep accumulating.
        COUNTS.clear();
        rowsSkippedThisFrame = 0;
    }

    /**
     * Record a skipped row whose replay type is {@code typeName}.
     * Always returns {@code true}.
     */
    public static boolean recordAndSkip(String typeName) {
        // Null and empty type names are counted together under "(unknown)".
        String k = (typeName == null || typeName.isEmpty()) ? "(unknown)" : typeName;
        // Inserts 1 for a type seen for the first time, otherwise adds 1.
        COUNTS.merge(k, 1, Integer::sum);
        rowsSkippedThisFrame++;
        totalRowsSkipped++;
        // Always true, so the call can serve directly as the skip condition.
        return true;
    }

    /** Copy of the current frame's per-type counts (LinkedHashMap = first-seen order). */
    public static Map<String, Integer> snapshot() {
        // Returns a copy, so a later beginFrame() does not empty what the caller holds.
        return new LinkedHashMap<>(COUNTS);
    }

    /** Distinct replay types seen this frame. */
    public static int distinctTypes() {
        return COUNTS.size();
    }

    /** Total rows summed across all types this frame. */
    public static int totalRowsAggregated() {
        int s = 0;
        for (int c : COUNTS.values()) s += c;
        return s;
    }

    /** Count a rendered frame. */
    public static void noteRendered() {
        activeFrames++;
    }
}
