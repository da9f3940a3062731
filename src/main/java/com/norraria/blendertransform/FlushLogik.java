/*
 * Records how long the render loop took up to this point, then flushes the fast-path batch and
 * times that flush. Both timings are added into BBSPerfConfig.
 */
package com.norraria.blendertransform;

import com.norraria.bbstools.client.bbs.fastpath.FastPathBatch;
import com.norraria.bbstools.perf.BBSPerfConfig;

public final class FlushLogik
{
    private FlushLogik()
    {}

    public static void flush()
    {
        long flushStart = System.nanoTime();

        long head = BBSPerfConfig.bbsRenderHeadNs;

        // A head of zero means no loop start was recorded, so no loop time and no frame are
        // counted.
        if (head != 0L)
        {
            BBSPerfConfig.bbsRenderLoopNsAccum += (flushStart - head);

            BBSPerfConfig.bbsRenderLoopFrames += 1L;
        }

        try
        {
            FastPathBatch.flush();
        }
        catch (Throwable t)
        {
            /* errors from the batch flush are reported but do not interrupt the frame */
            t.printStackTrace();
        }

        // The flush time is counted even when the flush threw.
        BBSPerfConfig.bbsFlushNsAccum += (System.nanoTime() - flushStart);
    }
}
