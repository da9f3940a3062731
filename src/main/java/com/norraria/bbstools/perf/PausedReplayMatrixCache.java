/*
 * Reuses flattened bone matrices per replay object for as long as a single global generation
 * number has not changed. Callers report each controller's tick and paused state through
 * observeTick, which bumps the generation when either differs from the previous report. They then
 * call getOrCompute with the generation read from currentVersion. Because the generation is
 * shared, any observed change invalidates the entries of every replay at once. Both maps hold
 * their keys weakly and are guarded by synchronizing on the map itself.
 */
package com.norraria.bbstools.perf;

import com.norraria.bbstools.debug.IFeatureDebugger;

import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * 静止中の replay の bone 行列再計算をスキップするための cache。
 *
 * Controller の tick / paused が変化したら pauseVersion を bump し、
 * version が一致する間は前回計算の行列を再利用する。
 */
public final class PausedReplayMatrixCache implements IFeatureDebugger {

    public static final PausedReplayMatrixCache INSTANCE = new PausedReplayMatrixCache();

    /**
     * 世代カウンタ。Controller の tick / paused が変化したらこれを bump する。
     */
    private final AtomicLong pauseVersion = new AtomicLong(1);

    /** replay ごとの最後の計算結果 + version。leak を避けるため WeakHashMap。 */
    private final WeakHashMap<Object, CachedEntry> cache = new WeakHashMap<>();

    /** Controller ごとの前回観察した tick + paused。leak を避けるため WeakHashMap。 */
    private final WeakHashMap<Object, ControllerObservation> observed = new WeakHashMap<>();

    private PausedReplayMatrixCache() {}

    public long currentVersion() {
        return pauseVersion.get();
    }

    /** 世代を進めて既存の cache entry を無効にする。 */
    public long bump() {
        return pauseVersion.incrementAndGet();
    }

    /** version が一致する cache があればそれを返し、なければ compute で計算して保存する。 */
    public float[] getOrCompute(Object replay, long currentVersion, Supplier<float[]> compute) {
        // A null replay is computed every time, is never stored, and is counted as neither a skip
        // nor a recompute.
        if (replay == null) return compute.get();
        synchronized (cache) {
            CachedEntry hit = cache.get(replay);
            if (hit != null && hit.version == currentVersion) {
                BBSPerfConfig.staticPausedSkips++;
                return hit.bonesFlat;
            }
        }
        // The supplier runs outside the lock, so two callers that miss on the same replay may both
        // compute, and the later put is the one kept.
        float[] fresh = compute.get();
        synchronized (cache) {
            cache.put(replay, new CachedEntry(fresh, currentVersion));
        }
        BBSPerfConfig.staticPausedRecomputes++;
        return fresh;
    }

    /**
     * Controller の tick / paused を観察して、前回から変化していたら pauseVersion を bump する。
     */
    public void observeTick(Object controller, int currentTick, boolean paused) {
        if (controller == null) return;
        synchronized (observed) {
            ControllerObservation prev = observed.get(controller);
            // Example: a controller first seen at tick 10 is only recorded; a later call at tick
            // 11, or at tick 10 with paused flipped, records the new state and bumps the version,
            // e.g. from 1 to 2, so entries stored at version 1 stop matching.
            if (prev == null || prev.tick != currentTick || prev.paused != paused) {
                observed.put(controller, new ControllerObservation(currentTick, paused));
                // 初回観察以外の変化 → cache invalidate
                if (prev != null) {
                    bump();
                }
            }
        }
    }

    /** cache とコントローラ観察を全て消し、世代を進める。 */
    public void reset() {
        synchronized (cache) { cache.clear(); }
        synchronized (observed) { observed.clear(); }
        // Bumping after the clear also makes stale any version a caller read before reset.
        bump();
    }

    /** 現在の cache entry 数（WeakHashMap なので gc されたら減る）。 */
    public int cachedEntryCount() {
        synchronized (cache) { return cache.size(); }
    }

    @Override public String getName() { return "static-paused"; }
    @Override public boolean isEnabled() { return BBSPerfConfig.ENABLE_STATIC_PAUSED_BATCH; }
    @Override public void setEnabled(boolean v) { BBSPerfConfig.ENABLE_STATIC_PAUSED_BATCH = v; }
    @Override public void writeStatus(StringBuilder sb) {
        sb.append("enabled=").append(BBSPerfConfig.ENABLE_STATIC_PAUSED_BATCH).append('\n');
        sb.append("pauseVersion=").append(pauseVersion.get()).append('\n');
        sb.append("cachedEntries=").append(cachedEntryCount()).append('\n');
        synchronized (observed) {
            sb.append("observedControllers=").append(observed.size()).append('\n');
        }
    }
    @Override public void writeStats(StringBuilder sb) {
        sb.append("staticPausedSkips=").append(BBSPerfConfig.staticPausedSkips).append('\n');
        sb.append("staticPausedRecomputes=").append(BBSPerfConfig.staticPausedRecomputes).append('\n');
        long total = BBSPerfConfig.staticPausedSkips + BBSPerfConfig.staticPausedRecomputes;
        if (total > 0) {
            double hitRate = 100.0 * (double) BBSPerfConfig.staticPausedSkips / (double) total;
            sb.append(String.format("hitRate=%.1f%%%n", hitRate));
        }
    }

    private record CachedEntry(float[] bonesFlat, long version) {}

    private record ControllerObservation(int tick, boolean paused) {}
}
