package com.norraria.bbstools.perf;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Reusable scratch of one worker of {@link BBSEntityWorkerPool}: matrices and vectors for pose
 * and bake jobs, reset before every job. Worker id -1 is a one-shot context on the caller thread.
 */
public final class BBSEntityBuildContext implements AutoCloseable
{
    public final int workerId;
    public final Matrix4f matrix = new Matrix4f();
    public final Vector3f vector = new Vector3f();

    public BBSEntityBuildContext(int workerId)
    {
        this.workerId = workerId;
    }

    public void reset()
    {
        this.matrix.identity();
        this.vector.zero();
    }

    @Override
    public void close()
    {
        this.reset();
    }
}
