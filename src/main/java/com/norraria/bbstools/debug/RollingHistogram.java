package com.norraria.bbstools.debug;

/**
 * Lightweight per-feature performance probe: a fixed-size circular buffer of recent samples plus
 * a log2-bucketed histogram for cheap percentile queries.
 *
 * <h3>Bucketing</h3>
 * Each sample goes into bucket log2(value) * 6, clamped to the last bucket. Percentile lookup
 * walks the bucket array once and returns the power of two the bucket stands for.
 *
 * <h3>Thread-safety</h3>
 * Recording, percentile queries, reset and summary output are synchronized.
 */
public final class RollingHistogram
{
    /** Number of histogram buckets. */
    private static final int BUCKETS = 64 * 4;

    /** Live bucket counts; index is log2(value) * 6, clamped. */
    private final long[] bucketCounts = new long[BUCKETS];

    /** Circular buffer of the most recent N raw samples and their buckets, so old samples can be removed. */
    private final long[] ring;
    /**
     * Holds the bucket of each ring slot. -1 marks a slot that was never written, so nothing is
     * evicted from it.
     */
    private final int[] ringBucket;
    private final int windowSize;
    private int head;
    private long totalCount;
    private long sum;
    private long min = Long.MAX_VALUE;
    private long max = Long.MIN_VALUE;

    /** Create a probe that summarises the last {@code windowSize} samples. */
    public RollingHistogram(int windowSize)
    {
        // Sizes below 1 become 1, so the ring and the modulo in record always have a slot.
        if (windowSize < 1)
        {
            windowSize = 1;
        }

        this.windowSize = windowSize;
        this.ring = new long[windowSize];
        this.ringBucket = new int[windowSize];

        for (int i = 0; i < windowSize; i++)
        {
            this.ringBucket[i] = -1;
        }
    }

    /**
     * Record one sample (nanoseconds). Negative values are clamped to zero — they would corrupt
     * the bucket math.
     */
    public synchronized void record(long valueNs)
    {
        if (valueNs < 0L)
        {
            valueNs = 0L;
        }

        int bucket = bucketOf(valueNs);
        // Before its slot is overwritten, the old sample leaves the counts, sum and total, so
        // totalCount never exceeds windowSize. With a window of 3, the fourth record drops the
        // first.
        int prevBucket = this.ringBucket[this.head];

        if (prevBucket >= 0)
        {
            this.bucketCounts[prevBucket]--;
            this.totalCount--;
            this.sum -= this.ring[this.head];
        }

        long evicted = this.ring[this.head];
        this.ring[this.head] = valueNs;
        this.ringBucket[this.head] = bucket;
        this.bucketCounts[bucket]++;
        this.totalCount++;
        this.sum += valueNs;

        if (valueNs < this.min)
        {
            this.min = valueNs;
        }

        if (valueNs > this.max)
        {
            this.max = valueNs;
        }

        // If the sample that left the window held the min or max, rescan the live slots.
        if (prevBucket >= 0 && (evicted == this.min || evicted == this.max))
        {
            this.min = Long.MAX_VALUE;
            this.max = Long.MIN_VALUE;

            for (int i = 0; i < this.windowSize; i++)
            {
                if (this.ringBucket[i] >= 0)
                {
                    this.min = Math.min(this.min, this.ring[i]);
                    this.max = Math.max(this.max, this.ring[i]);
                }
            }
        }

        // Wraps back to 0 after the last slot.
        this.head = (this.head + 1) % this.windowSize;
    }

    /** Number of currently-tracked samples (≤ windowSize). */
    public long count()
    {
        return this.totalCount;
    }

    /** Mean of recent samples in ns. Returns 0 when empty. */
    public long avgNs()
    {
        return this.totalCount == 0 ? 0L : this.sum / this.totalCount;
    }

    /** Approximate median. */
    public long p50()
    {
        return this.percentile(0.50);
    }

    /** Approximate 95th percentile. */
    public long p95()
    {
        return this.percentile(0.95);
    }

    /** Approximate 99th percentile. */
    public long p99()
    {
        return this.percentile(0.99);
    }

    public long min()
    {
        return this.totalCount == 0 ? 0L : this.min;
    }

    public long max()
    {
        return this.totalCount == 0 ? 0L : this.max;
    }

    /**
     * Walk the histogram and return the bucket value of the {@code q}-quantile (0..1). Returns
     * 0 when there are no samples.
     */
    public synchronized long percentile(double q)
    {
        if (this.totalCount == 0)
        {
            return 0L;
        }

        // This is the rank of the wanted sample. For example, 10 samples at q 0.95 give ceil(9.5)
        // = 10, the largest sample.
        long target = (long) Math.ceil(this.totalCount * q);
        long acc = 0L;

        for (int b = 0; b < BUCKETS; b++)
        {
            acc += this.bucketCounts[b];

            if (acc >= target)
            {
                // Returns the first bucket whose running total reaches the rank.
                return bucketMidpointNs(b);
            }
        }

        // Only reached when the rank exceeds the count, which needs q above 1.
        return bucketMidpointNs(BUCKETS - 1);
    }

    /** Drop all samples. */
    public synchronized void reset()
    {
        for (int i = 0; i < BUCKETS; i++)
        {
            this.bucketCounts[i] = 0L;
        }

        for (int i = 0; i < this.windowSize; i++)
        {
            this.ringBucket[i] = -1;
        }

        this.head = 0;
        this.totalCount = 0L;
        this.sum = 0L;
        this.min = Long.MAX_VALUE;
        this.max = Long.MIN_VALUE;
    }

    /**
     * Format count, avg, p50/p95/p99, min and max as a one-line summary suitable for chat output.
     */
    public synchronized void writeSummary(StringBuilder sb)
    {
        sb.append("n=").append(this.totalCount)
          .append(" avg=").append(formatNs(this.avgNs()))
          .append(" p50=").append(formatNs(this.p50()))
          .append(" p95=").append(formatNs(this.p95()))
          .append(" p99=").append(formatNs(this.p99()))
          .append(" min=").append(formatNs(this.min()))
          .append(" max=").append(formatNs(this.max()));
    }

    // ---------- Bucketing helpers ----------

    /** index = log2(value) * 6, clamped to the bucket range. */
    private static int bucketOf(long valueNs)
    {
        if (valueNs <= 1L)
        {
            return 0;
        }

        // Floor of log2. For 1000 the top bit is at position 9, which gives bucket 54.
        int log2 = 63 - Long.numberOfLeadingZeros(valueNs);
        int bucket = log2 * 6;

        // Any value from 2^43 ns up gives log2 × 6 ≥ 258, so all of them share bucket 255.
        if (bucket > BUCKETS - 1)
        {
            bucket = BUCKETS - 1;
        }

        if (bucket < 0)
        {
            bucket = 0;
        }

        return bucket;
    }

    /** Map a bucket back to the power of two it stands for, so percentile queries return ns values. */
    private static long bucketMidpointNs(int bucket)
    {
        if (bucket <= 0)
        {
            return 1L;
        }

        // Reverses bucketOf, rounding down to a power of two. Bucket 54 gives 512, so a 1000 ns
        // sample reads back as 512 ns.
        int log2 = bucket / 6;

        return 1L << log2;
    }

    /** Pretty-print a nanosecond count using the most natural unit (ns/us/ms/s). */
    private static String formatNs(long ns)
    {
        if (ns < 1_000L)
        {
            return ns + "ns";
        }
        else if (ns < 1_000_000L)
        {
            // For example, 1_500 ns prints as "1.5us".
            return String.format("%.1fus", ns / 1_000.0);
        }
        else if (ns < 1_000_000_000L)
        {
            return String.format("%.2fms", ns / 1_000_000.0);
        }

        return String.format("%.2fs", ns / 1_000_000_000.0);
    }
}
