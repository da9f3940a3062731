package com.norraria.bbstools.perf.audit;

import com.norraria.bbstools.debug.IFeatureDebugger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * GL audit. Lock-free ring buffer recording
 * {@code (timestamp, thread, callSite)} for each reported OpenGL call and
 * counting the calls made from a non-render thread. Diagnostic-only; gated
 * behind {@link #AUDIT_GL_FROM_NON_RENDER_THREAD}.
 */
public final class GlAuditRingBuffer implements IFeatureDebugger {

    public static final GlAuditRingBuffer INSTANCE = new GlAuditRingBuffer();

    /** Master enable; toggled at runtime via {@link #setEnabled(boolean)}. */
    public static volatile boolean AUDIT_GL_FROM_NON_RENDER_THREAD = false;

    private static final int RING_CAP = 4096;
    /**
     * MASK only works as a wrap when RING_CAP is a power of two, e.g. 4096 & 4095 = 0. Any other
     * capacity skips or reuses slots.
     */
    private static final int MASK = RING_CAP - 1;

    private final long[] timestamps = new long[RING_CAP];
    private final String[] threadNames = new String[RING_CAP];
    private final String[] callSites = new String[RING_CAP];
    private final AtomicInteger writeIdx = new AtomicInteger();
    private final AtomicLong totalRecorded = new AtomicLong();
    private final AtomicLong totalNonRender = new AtomicLong();

    /** Dump coalesce map keyed by "thread @ callSite" → count. */
    private final Map<String, Long> coalesced = new HashMap<>();

    private GlAuditRingBuffer() {}

    /** Record a GL call. Lock-free; overwrites the oldest slot when full. */
    public void record(String threadName, String callSite, boolean isRenderThread) {
        // While disabled, nothing is recorded and both totals stay where they were.
        if (!AUDIT_GL_FROM_NON_RENDER_THREAD) return;
        // Once the counter passes Integer.MAX_VALUE it wraps negative, but & MASK still gives a
        // slot in 0..4095. Slots therefore keep cycling, and the oldest entry is overwritten.
        int slot = writeIdx.getAndIncrement() & MASK;
        timestamps[slot] = System.nanoTime();
        threadNames[slot] = threadName;
        callSites[slot]   = callSite;
        totalRecorded.incrementAndGet();
        if (!isRenderThread) totalNonRender.incrementAndGet();
    }

    /** Coalesce the ring contents into a (thread, callSite) → count histogram. */
    public synchronized Map<String, Long> coalesce() {
        // The shared map is reused under the lock. A copy is returned, so a later call that clears
        // it cannot change what callers hold.
        coalesced.clear();
        for (int i = 0; i < RING_CAP; i++) {
            String t = threadNames[i];
            String site = callSites[i];
            // Slots that have not been written since startup stay null and are skipped until the
            // ring has wrapped once.
            if (t == null || site == null) continue;
            String key = t + " @ " + site;
            coalesced.merge(key, 1L, Long::sum);
        }
        return new HashMap<>(coalesced);
    }

    @Override public String getName()      { return "gl-audit"; }
    @Override public boolean isEnabled()   { return AUDIT_GL_FROM_NON_RENDER_THREAD; }
    @Override public void setEnabled(boolean v) { AUDIT_GL_FROM_NON_RENDER_THREAD = v; }
    @Override public int priority()        { return 200; }

    @Override public void writeStatus(StringBuilder sb) {
        sb.append("enabled=").append(AUDIT_GL_FROM_NON_RENDER_THREAD).append('\n');
        sb.append("ringCap=").append(RING_CAP).append('\n');
        // This is the running call count, not a slot index. It can exceed ringCap and can go
        // negative after overflow.
        sb.append("ringWriteIdx=").append(writeIdx.get()).append('\n');
    }
    @Override public void writeStats(StringBuilder sb) {
        sb.append("totalRecorded=").append(totalRecorded.get()).append('\n');
        sb.append("totalNonRenderThread=").append(totalNonRender.get()).append('\n');
        Map<String, Long> hist = coalesce();
        sb.append("uniqueCallSites=").append(hist.size()).append('\n');
        sb.append("--- top 20 sites ---\n");
        hist.entrySet().stream()
            .sorted(Map.Entry.<String,Long>comparingByValue().reversed())
            .limit(20)
            .forEach(e -> sb.append("  ").append(e.getValue()).append(" × ").append(e.getKey()).append('\n'));
    }
}
