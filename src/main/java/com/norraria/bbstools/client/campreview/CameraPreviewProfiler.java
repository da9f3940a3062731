package com.norraria.bbstools.client.campreview;

import java.util.Arrays;

/**
 * Lightweight profiler that records wall-clock durations of preview render
 * passes in ring buffers and summarizes them.
 *
 * Measures:
 *   - per-preview pass duration (between recordPassStart and recordPassEnd)
 *   - frame total (sum of pass durations accumulated until frameEnd)
 */
public final class CameraPreviewProfiler
{
    /** Number of samples kept in each ring buffer. */
    private static final int RING_SIZE = 240;

    private static final long[] PASS_DURATIONS_NS = new long[RING_SIZE];
    private static final long[] FRAME_TOTALS_NS = new long[RING_SIZE];

    private static int passWriteIdx = 0;
    private static int frameWriteIdx = 0;
    private static long currentFrameAccumNs = 0;
    private static long lastStartNs = 0;

    private CameraPreviewProfiler()
    {
    }

    /** Call at the start of each preview's render pass. */
    public static void recordPassStart()
    {
        // Only one start stamp is kept, so start/end calls must pair without nesting.
        lastStartNs = System.nanoTime();
    }

    /** Call at the end of each preview's render pass. */
    public static void recordPassEnd()
    {
        long dur = System.nanoTime() - lastStartNs;
        PASS_DURATIONS_NS[passWriteIdx] = dur;
        // After 240 passes the oldest sample is overwritten.
        passWriteIdx = (passWriteIdx + 1) % RING_SIZE;
        // The frame total is the sum of pass durations, not the wall time of the whole loop.
        currentFrameAccumNs += dur;
    }

    /** Call once at the end of the per-frame preview-render loop. */
    public static void frameEnd()
    {
        // A frame with no passes stores 0. snapshot() then treats that slot as empty.
        FRAME_TOTALS_NS[frameWriteIdx] = currentFrameAccumNs;
        frameWriteIdx = (frameWriteIdx + 1) % RING_SIZE;
        currentFrameAccumNs = 0L;
    }

    public static void reset()
    {
        Arrays.fill(PASS_DURATIONS_NS, 0L);
        Arrays.fill(FRAME_TOTALS_NS, 0L);
        passWriteIdx = 0;
        frameWriteIdx = 0;
        currentFrameAccumNs = 0L;
    }

    /**
     * Build a multi-line summary string. Only non-zero samples are counted.
     * Timings are wall-clock measures.
     */
    public static String snapshot()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("== Camera Preview Profile ==\n");

        // A zero entry is read as an unused slot, so a genuine 0 ns sample is dropped too.
        long[] passes = collectNonZero(PASS_DURATIONS_NS);
        long[] frames = collectNonZero(FRAME_TOTALS_NS);

        // Frame totals only become non-zero through passes, so an empty pass list means there is
        // nothing at all to report.
        if (passes.length == 0)
        {
            sb.append("  no samples yet (open dashboard with previews active)\n");
            return sb.toString();
        }

        sb.append(String.format("per-pass:  n=%d  min=%.2fms  avg=%.2fms  p95=%.2fms  max=%.2fms%n",
            passes.length,
            ns2ms(min(passes)),
            ns2ms(avg(passes)),
            ns2ms(percentile(passes, 95)),
            ns2ms(max(passes))));

        if (frames.length > 0)
        {
            sb.append(String.format("per-frame: n=%d  min=%.2fms  avg=%.2fms  p95=%.2fms  max=%.2fms%n",
                frames.length,
                ns2ms(min(frames)),
                ns2ms(avg(frames)),
                ns2ms(percentile(frames, 95)),
                ns2ms(max(frames))));
        }

        // Quick count of currently active previews for context
        int active = 0;
        // Counts only the enabled flag. Off-screen or extension-owned previews are still included.
        for (CameraPreview p : CameraPreviewRegistry.list())
        {
            if (p.enabled) active++;
        }
        sb.append("active previews: ").append(active).append('\n');

        sb.append(CameraPreviewPerf.dump()).append('\n');
        return sb.toString();
    }

    private static long[] collectNonZero(long[] src)
    {
        int n = 0;
        for (long v : src) if (v > 0) n++;
        long[] out = new long[n];
        int j = 0;
        for (long v : src) if (v > 0) out[j++] = v;
        return out;
    }

    private static long min(long[] v)
    {
        // An empty array returns Long.MAX_VALUE. Callers only pass non-empty arrays.
        long m = Long.MAX_VALUE;
        for (long x : v) if (x < m) m = x;
        return m;
    }

    private static long max(long[] v)
    {
        // Starting at 0 is fine because only positive samples reach here.
        long m = 0;
        for (long x : v) if (x > m) m = x;
        return m;
    }

    private static long avg(long[] v)
    {
        long s = 0;
        for (long x : v) s += x;
        return v.length == 0 ? 0 : s / v.length;
    }

    private static long percentile(long[] v, int percent)
    {
        if (v.length == 0) return 0;
        long[] sorted = v.clone();
        Arrays.sort(sorted);
        // Nearest-rank: with 20 samples and p95, ceil(19.0) - 1 = 18, the 19th smallest. The
        // clamps keep idx within 0..length-1 for 0 or 100 percent.
        int idx = Math.min(sorted.length - 1, (int) Math.ceil(percent / 100.0 * sorted.length) - 1);
        return sorted[Math.max(0, idx)];
    }

    private static double ns2ms(long ns)
    {
        return ns / 1_000_000.0;
    }
}
