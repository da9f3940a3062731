package com.norraria.bbstools.perf;

import org.joml.Vector3d;

/**
 * Per-thread scratch vectors (position, scale, rotation) for model animation, so that animators
 * on worker threads don't share the static ones.
 */
public final class AnimatorScratch
{
    private static final ThreadLocal<AnimatorScratch> SCRATCH = ThreadLocal.withInitial(AnimatorScratch::new);

    public final Vector3d p = new Vector3d();
    public final Vector3d s = new Vector3d();
    public final Vector3d r = new Vector3d();

    private AnimatorScratch()
    {}

    public static AnimatorScratch get()
    {
        return SCRATCH.get();
    }
}
