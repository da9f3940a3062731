/*
 * Counts shadow-pass skips per renderer name in a concurrent map of atomic counters, each created
 * on its first bump, and prints them through the debugger interface.
 */
package com.norraria.bbstools.perf;

import com.norraria.bbstools.debug.IFeatureDebugger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * シャドー pass での skip 回数を renderer 名ごとに集計する統計。
 */
public final class ShadowSkipStats implements IFeatureDebugger {
    public static final ShadowSkipStats INSTANCE = new ShadowSkipStats();

    /** 集計の on/off フラグ */
    public static volatile boolean ENABLED = true;

    private final ConcurrentHashMap<String, AtomicLong> skipsByRenderer = new ConcurrentHashMap<>();

    private ShadowSkipStats() {}

    public void bump(String rendererName) {
        if (!ENABLED) return;
        // computeIfAbsent creates each counter once, even under concurrent bumps;
        // ConcurrentHashMap rejects null keys, so a null name throws.
        skipsByRenderer.computeIfAbsent(rendererName, k -> new AtomicLong()).incrementAndGet();
    }

    @Override public String getName() { return "shadow-skip"; }
    @Override public boolean isEnabled() { return ENABLED; }
    @Override public void setEnabled(boolean v) { ENABLED = v; }
    @Override public int priority() { return 55; }
    @Override public void writeStatus(StringBuilder sb) {
        sb.append("enabled=").append(ENABLED).append('\n');
        sb.append("renderersTracked=").append(skipsByRenderer.size()).append('\n');
    }
    @Override public void writeStats(StringBuilder sb) {
        // Disabling stops new counts but keeps existing ones, which are listed here in the map's
        // iteration order, not sorted.
        for (Map.Entry<String, AtomicLong> e : skipsByRenderer.entrySet()) {
            sb.append("  ").append(e.getKey()).append(" = ").append(e.getValue().get()).append('\n');
        }
    }
}
