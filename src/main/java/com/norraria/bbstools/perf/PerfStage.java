package com.norraria.bbstools.perf;

/**
 * Named measurement stages for the performance timings.
 */
public enum PerfStage {
    CROWD_BAKE,
    CROWD_SUBMIT,

    CROWD_GPU_INSTANCED,

    CROWD_ACCEL_RENDER,

    VEIL_SKINNED_BAKE,
    VEIL_SKINNED_SUBMIT,

    VEIL_CUBIC_BAKE,
    VEIL_CUBIC_SUBMIT,

    IRIS_SHADOW,
    IRIS_TRANSLUCENT,

    BBS_REPLAY_TICK,
    ANIMATOR_PARALLEL,

    TOTAL;

    /** Number of stages. */
    public static final int COUNT = values().length;
}
