package com.norraria.bbstools.perf;

import com.norraria.bbstools.debug.IFeatureDebugger;
import com.norraria.bbstools.debug.RollingHistogram;

import java.util.Optional;

/**
 * Lightweight per-stage timing ring for HUD overlays.
 *
 * <p>Per-frame data:
 * <ul>
 *   <li>{@link #begin(PerfStage)} on stage entry</li>
 *   <li>{@link #end(PerfStage)} on exit</li>
 *   <li>{@link #nextFrame()} on render-frame boundary</li>
 * </ul>
 *
 * <p>{@link #snapshotLatestNs()} returns the per-stage nanosecond timings from the most
 * recent completed frame.</p>
 *
 * <p>Default disabled. 60-frame ring (~1 second at 60 FPS) + per-stage histogram.</p>
 */
public final class BBSPerfHud {

    /**
     * Static-only holder; all state lives in the static ring, the histograms and the per-thread
     * start slots.
     */
    private BBSPerfHud() {}

    /** Ring capacity: ~1 second at 60 FPS. */
    private static final int RING_FRAMES = 60;

    /** [stage][frameIdx] last measured ns. */
    private static final long[][] frameNs = new long[PerfStage.COUNT][RING_FRAMES];

    /** Per-stage histogram for rolling min/max/avg. */
    private static final RollingHistogram[] stageHist = new RollingHistogram[PerfStage.COUNT];

    /** Per-thread in-flight begin times (1 slot per stage). */
    private static final ThreadLocal<long[]> inFlightStart = ThreadLocal.withInitial(() -> new long[PerfStage.COUNT]);

    /** Current ring slot. */
    private static volatile int frameIdx = 0;

    public static volatile boolean ENABLED = false;

    static {
        for (int i = 0; i < PerfStage.COUNT; i++) stageHist[i] = new RollingHistogram(240);
    }

    /** Call at the top of a stage. Safe to call with HUD disabled. */
    public static void begin(PerfStage stage) {
        if (!ENABLED) return;
        // One slot per stage per thread, so a nested begin of the same stage overwrites the
        // earlier start.
        inFlightStart.get()[stage.ordinal()] = System.nanoTime();
    }

    /** Call at the bottom of a stage. Pairs with {@link #begin(PerfStage)}. */
    public static void end(PerfStage stage) {
        if (!ENABLED) return;
        long[] starts = inFlightStart.get();
        long start = starts[stage.ordinal()];
        // Zero means no begin on this thread since the last end or nextFrame, or begin ran while
        // disabled. Such an end records nothing.
        if (start == 0L) return;
        long elapsed = System.nanoTime() - start;
        starts[stage.ordinal()] = 0L;
        // Several ends of one stage in a frame overwrite this slot, so the ring keeps only the
        // last one while the histogram gets every sample.
        frameNs[stage.ordinal()][frameIdx] = elapsed;
        stageHist[stage.ordinal()].record(elapsed);
    }

    /** Call once per render frame — advances to next ring slot. */
    public static void nextFrame() {
        if (!ENABLED) return;
        // A stage that does not end in the new frame leaves this slot with its value from 60
        // frames ago.
        frameIdx = (frameIdx + 1) % RING_FRAMES;
        // Clear this thread's in-flight begin times.
        long[] starts = inFlightStart.get();
        // Only the calling thread's starts are cleared; begins pending on other threads survive.
        for (int i = 0; i < PerfStage.COUNT; i++) {
            starts[i] = 0L;
        }
    }

    /** Snapshot per-stage ns for the most recent completed frame. */
    public static long[] snapshotLatestNs() {
        long[] out = new long[PerfStage.COUNT];
        // Previous slot, with RING_FRAMES added so the operand is never negative (Java % keeps the
        // sign). Example: frameIdx 0 gives 59.
        int prev = (frameIdx + RING_FRAMES - 1) % RING_FRAMES;
        for (int i = 0; i < PerfStage.COUNT; i++) out[i] = frameNs[i][prev];
        return out;
    }

    /** Snapshot a per-stage history for HUD drawing. */
    public static long[] snapshotStage(PerfStage stage) {
        long[] out = new long[RING_FRAMES];
        long[] src = frameNs[stage.ordinal()];
        for (int i = 0; i < RING_FRAMES; i++) {
            // Oldest first. out[0] is the current slot, which may still hold data from 60 frames
            // ago, and out[59] is the last completed frame. Example: frameIdx 5 gives
            // out[0]=src[5] and out[59]=src[4].
            out[i] = src[(frameIdx + i) % RING_FRAMES];
        }
        return out;
    }

    // ----- Debugger -----

    public static final class Debugger implements IFeatureDebugger {
        @Override public String getName() { return "perfhud"; }
        @Override public boolean isEnabled() { return ENABLED; }
        @Override public void setEnabled(boolean v) { ENABLED = v; }
        @Override public int priority() { return 10; }
        @Override public void writeStatus(StringBuilder sb) {
            sb.append("enabled=").append(ENABLED).append('\n');
            sb.append("ring=").append(RING_FRAMES).append(" frames\n");
            sb.append("stages=").append(PerfStage.COUNT).append('\n');
        }
        @Override public void writeStats(StringBuilder sb) {
            long[] latest = snapshotLatestNs();
            for (int i = 0; i < PerfStage.COUNT; i++) {
                PerfStage s = PerfStage.values()[i];
                // ns to ms, e.g. 2500000 ns prints 2.50ms.
                sb.append(String.format("  %-22s last=%6.2fms ",
                    s.name(), latest[i] / 1.0e6));
                stageHist[i].writeSummary(sb);
                sb.append('\n');
            }
        }
        @Override public Optional<FeatureHudSection> hud() {
            return Optional.of(new FeatureHudSection() {
                // 10 px per stage plus 16, e.g. 5 stages gives 66.
                @Override public int height() { return PerfStage.COUNT * 10 + 16; }
                @Override
                public void render(int x, int y) {
                    // No-op.
                }
            });
        }
    }
}
