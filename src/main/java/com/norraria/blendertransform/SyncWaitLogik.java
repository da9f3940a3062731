package com.norraria.blendertransform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bounded wait for the AccelRender sync fence.
 *
 * <p>The wait is bounded to 500 ms. Timeouts are counted and a warning is
 * logged on the first one and on every 60th after that.
 *
 * <p>The caller does the actual {@code glClientWaitSync} and hands us the
 * result word + a boolean "did-it-timeout" flag.
 */
public final class SyncWaitLogik {

    private SyncWaitLogik() {}

    private static final Logger LOG = LoggerFactory.getLogger("bbstools/accelrender/sync-timeout");
    /**
     * 500,000,000 ns is 500 ms.
     */
    private static final long TIMEOUT_NANOS = 500_000_000L;
    /**
     * Only -1 means there is no fence. Every other handle, including 0, is waited on.
     */
    private static final long UNSET_SYNC_HANDLE = -1L;
    private static long timeoutCount = 0L;

    /** The nanosecond timeout the caller passes to {@code glClientWaitSync}. */
    public static long timeoutNanos() { return TIMEOUT_NANOS; }

    /** Gate the caller probes before entering the wait — skip if no fence. */
    public static boolean sollWarten(long syncHandle) {
        // -1 skips the wait entirely, so nothing is counted for it.
        return syncHandle != UNSET_SYNC_HANDLE;
    }

    /**
     * Fired by the caller after the wait call completed.
     *
     * @param glResult the int returned by {@code glClientWaitSync}
     * @param istTimeoutOderFehler {@code true} when the wait timed out or
     *                             failed — only then does this count and
     *                             possibly warn.
     */
    public static void nachWarten(int glResult, boolean istTimeoutOderFehler) {
        if (!istTimeoutOderFehler) return;
        // The count is global and never reset.
        timeoutCount++;
        // Warns on the 1st, 60th, 120th, … timeout.
        if (timeoutCount == 1L || timeoutCount % 60L == 0L) {
            LOG.warn("AccelRender Sync.waitSync timed out (global count={}, result=0x{}). "
                + "GPU under heavy load — frame may stutter but PC will NOT freeze. "
                + "Original unbounded wait would have hard-frozen the render thread.",
                Long.valueOf(timeoutCount), Integer.toHexString(glResult));
        }
    }
}
