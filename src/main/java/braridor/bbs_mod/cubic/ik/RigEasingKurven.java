/*
 * Polynomial curves of degree 2 to 5, plus sine curves, that RigEasing.wert delegates to; each
 * maps time in 0..duration onto begin..begin + change. Ease-in raises normalised time to a power.
 * Ease-out mirrors that shape at the end, mostly by shifting time to -1..0. Ease-in-out joins a
 * half-change ease-in over the first half with a half-change ease-out over the second.
 */
package braridor.bbs_mod.cubic.ik;

/**
 * Polynomiale Easing-Kurven: cubic, quad, quart, quint, sine.
 */
public final class RigEasingKurven
{
    private RigEasingKurven()
    {}

    /* Cubic */

    static float cubicEaseIn(float time, float begin, float change, float duration)
    {
        time /= duration;

        return change * time * time * time + begin;
    }

    static float cubicEaseOut(float time, float begin, float change, float duration)
    {
        time = time / duration - 1;

        // Example: at the midpoint, shifted time is -0.5, so -0.125 + 1 gives 0.875 of change;
        // cubic ease-out has covered most of the distance by then.
        return change * (time * time * time + 1) + begin;
    }

    static float cubicEaseInOut(float time, float begin, float change, float duration)
    {
        // Halving the duration rescales time to 0..2. Below 1 the curve is a half-change ease-in;
        // above it, 2 is subtracted, and the mirrored term plus 2 ends exactly at change.
        if ((time /= duration / 2) < 1)
        {
            return change / 2 * time * time * time + begin;
        }
        time -= 2;

        return change / 2 * (time * time * time + 2) + begin;
    }

    /* Quad */

    static float quadEaseIn(float time, float begin, float change, float duration)
    {
        time /= duration;

        return change * time * time + begin;
    }

    static float quadEaseOut(float time, float begin, float change, float duration)
    {
        time /= duration;

        // -t(t - 2) equals 1 - (1 - t)^2, a parabola that reaches 1 at t = 1 with zero slope.
        return -change * time * (time - 2) + begin;
    }

    static float quadEaseInOut(float time, float begin, float change, float duration)
    {
        if ((time /= duration / 2) < 1)
        {
            return change / 2 * time * time + begin;
        }
        // Unlike the other in-out variants, quad subtracts only 1, so time runs 0..1 and -(t(t -
        // 2) - 1) goes from 1 to 2, giving change / 2 up to change.
        time -= 1;

        return -change / 2 * (time * (time - 2) - 1) + begin;
    }

    /* Quartic */

    static float quartEaseIn(float time, float begin, float change, float duration)
    {
        time /= duration;

        return change * time * time * time * time + begin;
    }

    static float quartEaseOut(float time, float begin, float change, float duration)
    {
        time = time / duration - 1;

        return -change * (time * time * time * time - 1) + begin;
    }

    static float quartEaseInOut(float time, float begin, float change, float duration)
    {
        if ((time /= duration / 2) < 1)
        {
            return change / 2 * time * time * time * time + begin;
        }
        time -= 2;

        return -change / 2 * (time * time * time * time - 2) + begin;
    }

    /* Quintic */

    static float quintEaseIn(float time, float begin, float change, float duration)
    {
        time /= duration;

        return change * time * time * time * time * time + begin;
    }

    static float quintEaseOut(float time, float begin, float change, float duration)
    {
        time = time / duration - 1;

        return change * (time * time * time * time * time + 1) + begin;
    }

    static float quintEaseInOut(float time, float begin, float change, float duration)
    {
        if ((time /= duration / 2) < 1)
        {
            return change / 2 * time * time * time * time * time + begin;
        }
        time -= 2;

        return change / 2 * (time * time * time * time * time + 2) + begin;
    }

    /* Sinusoidal */

    static float sineEaseIn(float time, float begin, float change, float duration)
    {
        // Sine ease-in uses 1 - cos over a quarter period. Ease-in-out uses half a cosine period,
        // so at time = duration / 2 it gives exactly begin + change / 2.
        return -change * (float) Math.cos(time / duration * (Math.PI / 2)) + change + begin;
    }

    static float sineEaseOut(float time, float begin, float change, float duration)
    {
        return change * (float) Math.sin(time / duration * (Math.PI / 2)) + begin;
    }

    static float sineEaseInOut(float time, float begin, float change, float duration)
    {
        return -change / 2 * ((float) Math.cos(Math.PI * time / duration) - 1) + begin;
    }
}
