package com.norraria.bbstools.client.ui.anim;

/**
 * Small animation helpers for the editor chrome: a frame-rate independent tween, an ease-out
 * curve and a colour lerp.
 */
public final class BBSToolsAnim
{
    private BBSToolsAnim()
    {}

    /** Cubic ease-out of t (clamped to 0..1): fast start, slow finish. */
    public static float easeOut(float t)
    {
        t = clamp01(t);

        float inv = 1F - t;

        return 1F - inv * inv * inv;
    }

    /** Lerps each ARGB channel of a toward b by t (clamped to 0..1). */
    public static int lerpColor(int a, int b, float t)
    {
        t = clamp01(t);

        int result = 0;

        for (int shift = 0; shift < 32; shift += 8)
        {
            int ca = (a >>> shift) & 0xFF;
            int cb = (b >>> shift) & 0xFF;
            int c = Math.round(ca + (cb - ca) * t);

            result |= (c & 0xFF) << shift;
        }

        return result;
    }

    private static float clamp01(float t)
    {
        return t < 0F ? 0F : (t > 1F ? 1F : t);
    }

    /**
     * A value that approaches its target exponentially: each tick closes 1 - e^(-speed * dt) of
     * the gap, so the motion looks the same at any frame rate. It snaps onto the target once
     * closer than 0.001.
     */
    public static class Tween
    {
        private static final float DEFAULT_SPEED = 12F;

        public float value;
        private final float speed;

        public Tween(float init)
        {
            this(init, DEFAULT_SPEED);
        }

        public Tween(float init, float speed)
        {
            this.value = init;
            this.speed = speed;
        }

        /** Moves the value toward target over dt seconds. */
        public void tick(float target, float dt)
        {
            if (dt > 0F)
            {
                this.value += (target - this.value) * (1F - (float) Math.exp(-this.speed * dt));
            }

            if (Math.abs(target - this.value) < 0.001F)
            {
                this.value = target;
            }
        }
    }
}
