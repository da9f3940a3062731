/*
 * Clears both paused-replay caches, the bone cache and the matrix cache, together whenever the
 * toggle is flipped.
 */
package com.norraria.blendertransform;

import com.norraria.bbstools.perf.PausedReplayBoneCache;
import com.norraria.bbstools.perf.PausedReplayMatrixCache;

public final class BaseFilmControllerPausedCacheLogik
{
    private BaseFilmControllerPausedCacheLogik()
    {}

    public static void invalidateOnToggle()
    {
        PausedReplayBoneCache.INSTANCE.invalidateAll();
        PausedReplayMatrixCache.INSTANCE.reset();
    }
}
