package com.norraria.bbstools.client.fracture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pure-math camera shake. Holds an additive amplitude that decays each
 * frame, and exposes sum-of-sines noise functions that can be applied as
 * pitch and yaw offsets.
 *
 * <p>State is kept in volatile static fields.</p>
 */
public final class CameraShakeManager
{
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/fracture/shake");

    /** Minimum impact intensity meant to produce screen shake. */
    public static final float IMPACT_SHAKE_THRESHOLD = 0.35F;

    /** Cap for clamping the amplitude — too much pitch shift is motion-sick. */
    private static final float MAX_AMPLITUDE_DEG = 6F;

    /** Per-frame amplitude decay factor. */
    private static final float DECAY_PER_FRAME = 0.88F;

    /** Below this we just zero out. */
    private static final float CUTOFF_AMPLITUDE = 0.02F;

    private static volatile float amplitudeDeg;
    private static volatile float noiseTime;

    private CameraShakeManager()
    {}

    /**
     * Adds {@code intensity} (a unitless multiplier, typically the impact
     * force) times 2.5 degrees to the current amplitude. Capped at
     * {@link #MAX_AMPLITUDE_DEG}. Non-positive intensities are ignored.
     */
    public static void addShake(float intensity)
    {
        if (intensity <= 0F)
        {
            return;
        }

        // Example: intensity 1.0 adds 2.5°, so three such hits reach the 6° cap (2.5 + 2.5 + 1.0).
        float deg = intensity * 2.5F;
        amplitudeDeg += deg;

        if (amplitudeDeg > MAX_AMPLITUDE_DEG)
        {
            amplitudeDeg = MAX_AMPLITUDE_DEG;
        }

        if (LOG.isDebugEnabled())
        {
            LOG.debug("[shake] +{} deg (intensity {}) → total {}", deg, intensity, amplitudeDeg);
        }
    }

    /** Call once per frame. Decays the amplitude and advances the noise time. */
    public static void tickFrame()
    {
        // Noise time stops advancing once the shake dies out. It resumes from the same point on
        // the next shake until clear() resets it.
        if (amplitudeDeg <= CUTOFF_AMPLITUDE)
        {
            amplitudeDeg = 0F;
            return;
        }

        // At 0.88 per frame, a capped 6° shake falls below the 0.02° cutoff after about 45 frames.
        amplitudeDeg *= DECAY_PER_FRAME;
        noiseTime += 0.6F;
    }

    /**
     * Sum-of-sines noise output, scaled by current amplitude, in degrees,
     * meant to be applied as a pitch offset.
     */
    public static float currentPitchDelta()
    {
        if (amplitudeDeg <= CUTOFF_AMPLITUDE)
        {
            return 0F;
        }

        // The three sine weights sum to 1 + 0.6 + 0.4 = 2, so the halving below keeps n within
        // [-1, 1] and the output within ±amplitudeDeg.
        float n = (float) (Math.sin(noiseTime * 1.7D)
            + 0.6D * Math.sin(noiseTime * 3.1D)
            + 0.4D * Math.sin(noiseTime * 5.3D));

        n /= 2.0F;

        return n * amplitudeDeg;
    }

    /**
     * Sum-of-sines noise for yaw — same shape as {@link #currentPitchDelta}
     * but with phase offsets and different frequencies so the horizontal
     * motion doesn't track the vertical.
     */
    public static float currentYawDelta()
    {
        if (amplitudeDeg <= CUTOFF_AMPLITUDE)
        {
            return 0F;
        }

        float n = (float) (Math.sin(noiseTime * 2.3D + 1.0D)
            + 0.6D * Math.sin(noiseTime * 4.1D + 0.4D)
            + 0.4D * Math.sin(noiseTime * 6.7D + 1.3D));

        n /= 2.0F;

        return n * amplitudeDeg;
    }

    /** True while there's still measurable shake. */
    public static boolean isActive()
    {
        return amplitudeDeg > CUTOFF_AMPLITUDE;
    }

    /** Drop all current shake. */
    public static void clear()
    {
        amplitudeDeg = 0F;
        noiseTime = 0F;
    }
}
