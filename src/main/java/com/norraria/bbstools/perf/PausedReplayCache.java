/*
 * Records which integer replay ids are currently treated as frozen, so their bone upload can be
 * skipped, along with the frame at which each was frozen. markFrozen adds an id only while ENABLED
 * is set, isFrozen answers false whenever ENABLED is off, and invalidate or invalidateAll drop ids
 * at any time.
 */
package com.norraria.bbstools.perf;

import com.norraria.bbstools.debug.IFeatureDebugger;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 静止中の replay を記録し、bone data の upload を skip できるかを判定する情報ストア。
 */
public final class PausedReplayCache implements IFeatureDebugger {
    public static final PausedReplayCache INSTANCE = new PausedReplayCache();

    /** この feature の on/off フラグ */
    public static volatile boolean ENABLED = false;

    /** replay id → 静止判定された時の frame */
    private final ConcurrentHashMap<Integer, Long> lastUploadFrame = new ConcurrentHashMap<>();

    /** 静止中判定（skip対象）の replay id */
    private final Set<Integer> frozen = ConcurrentHashMap.newKeySet();

    public final AtomicLong skippedBoneUploads = new AtomicLong();
    public final AtomicLong invalidations = new AtomicLong();

    private PausedReplayCache() {}

    /** 有効かつ静止中と記録されている replay なら true */
    public boolean isFrozen(int replayId) {
        return ENABLED && frozen.contains(replayId);
    }

    /** replay を静止中として記録する */
    public void markFrozen(int replayId, long currentFrame) {
        // Each call adds one to skippedBoneUploads, even when the id was already frozen.
        if (!ENABLED) return;
        frozen.add(replayId);
        lastUploadFrame.put(replayId, currentFrame);
        skippedBoneUploads.incrementAndGet();
    }

    public void invalidate(int replayId) {
        // The counter only moves when the id was actually frozen, so invalidating an unknown id
        // changes nothing.
        if (frozen.remove(replayId)) {
            lastUploadFrame.remove(replayId);
            invalidations.incrementAndGet();
        }
    }

    public void invalidateAll() {
        frozen.clear();
        lastUploadFrame.clear();
        // Counts as one invalidation however many ids were cleared, including none.
        invalidations.incrementAndGet();
    }

    @Override public String getName() { return "paused-cache"; }
    @Override public boolean isEnabled() { return ENABLED; }
    @Override public void setEnabled(boolean v) { ENABLED = v; }
    @Override public void writeStatus(StringBuilder sb) {
        sb.append("enabled=").append(ENABLED).append('\n');
        sb.append("frozenCount=").append(frozen.size()).append('\n');
    }
    @Override public void writeStats(StringBuilder sb) {
        sb.append("skippedBoneUploads=").append(skippedBoneUploads.get()).append('\n');
        sb.append("invalidations=").append(invalidations.get()).append('\n');
    }
}
