/*
 * Times form render descents: enter returns a nanoTime stamp, and exit adds the time since that
 * stamp and one call to the BBSPerfConfig counters.
 */
package com.norraria.blendertransform;

import com.norraria.bbstools.perf.BBSPerfConfig;

public final class FormRenderDescentTimingLogik
{
    private FormRenderDescentTimingLogik()
    {}

    public static long enter()
    {
        return System.nanoTime();
    }

    public static void exit(long startNs)
    {
        BBSPerfConfig.bbsDescentNsAccum += System.nanoTime() - startNs;
        BBSPerfConfig.bbsDescentCalls += 1L;
    }
}
