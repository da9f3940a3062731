/*
 * Hands out the p, s and r vectors of the scratch object from AnimatorScratch.get(). These are the
 * same field references, not copies, so callers write into that object's vectors.
 */
package com.norraria.blendertransform;

import com.norraria.bbstools.perf.AnimatorScratch;

import org.joml.Vector3d;

public final class CubicModelAnimatorThreadSafeLogik
{
    private CubicModelAnimatorThreadSafeLogik()
    {}

    public static Vector3d p()
    {
        return AnimatorScratch.get().p;
    }

    public static Vector3d s()
    {
        return AnimatorScratch.get().s;
    }

    public static Vector3d r()
    {
        return AnimatorScratch.get().r;
    }
}
