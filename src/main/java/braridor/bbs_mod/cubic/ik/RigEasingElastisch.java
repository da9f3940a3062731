/*
 * Elastic and exponential easing curves with the (time, begin, change, duration) signature that
 * RigEasing.wert dispatches to. The elastic curves are a sine wave scaled by 2^(10t) and pinned to
 * begin and begin + change by early returns at the ends. When the amplitude is zero or smaller
 * than the change, elasticBlend yields a factor that scales the oscillation down away from the
 * endpoint. The exponential curves subtract POW_MIN and rescale by POW_SCALE, so they hit their
 * endpoints exactly instead of being off by 2^-10.
 */
package braridor.bbs_mod.cubic.ik;

/**
 * Elastische und exponentielle Easing-Funktionen.
 */
public final class RigEasingElastisch
{
    private RigEasingElastisch()
    {}

    /* Elastic */

    // Untergrenze und Ausgleichsfaktor, damit die Exponentialkurven genau bei 0 und 1 enden
    static final float POW_MIN = 1 / 1024f;
    /**
     * POW_MIN is 2^-10, the value of 2^(10t) at the near end, so that end maps to 0. POW_SCALE is
     * 1024/1023, so (1 - 1/1024) * 1024/1023 gives exactly 1 at the far end.
     */
    static final float POW_SCALE = 1 / (1 - POW_MIN);

    static float elasticBlend(float time, float change, float duration, float amplitude, float s, float f)
    {
        // Returns a multiplier for the oscillation. With zero change, f comes back unchanged.
        // Otherwise it is scaled by amplitude / |change|, or set to 0 when amplitude is 0, and
        // then blended toward 1 near the endpoint.
        if (change != 0.0f)
        {
            /* if 's' is too small, simply blend the start/ending values */
            float t = Math.abs(s);

            if (amplitude != 0.0f)
            {
                // Example: amplitude 0.5 and change 2 turn f = 1 into 0.25.
                f *= amplitude / Math.abs(change);
            }
            else
            {
                /* no amplitude, blend the start/end values directly */
                f = 0.0f;
            }

            /* only blend close to the start/end */
            if (Math.abs(time * duration) < t)
            {
                // |time * duration| is the distance from the endpoint in time units. l runs from 0
                // there to 1 at distance s, so f moves linearly from 1 to its scaled value; with f
                // = 0.25 at distance s/2, l is 0.5 and f becomes 0.625.
                float l = Math.abs(time * duration) / t;
                float minf = 1.0f - l;

                f = (f * l) + minf;
            }
        }

        return f;
    }

    static float elasticEaseIn(float time, float begin, float change, float duration, float amplitude, float period)
    {
        float f = 1;

        // The exact endpoints are returned before the exponential is evaluated, so the curve lands
        // precisely on begin and begin + change.
        if (time == 0)
        {
            return begin;
        }
        else if ((time /= duration) == 1)
        {
            return begin + change;
        }

        // Normalised time becomes -1..0, so 2^(10t) grows from 2^-10 to 1 toward the end.
        time -= 1;

        if (period == 0)
        {
            // A zero period defaults to 0.3 of the duration.
            period = duration * 0.3f;
        }

        float s;

        // If the amplitude cannot cover the change, the phase offset is a quarter period, and the
        // wave uses change as amplitude, damped by elasticBlend. Otherwise |change / amplitude| <=
        // 1, so asin is defined and sets the phase.
        if (amplitude == 0 || amplitude < Math.abs(change))
        {
            s = period / 4;
            f = RigEasingElastisch.elasticBlend(time, change, duration, amplitude, s, f);
            amplitude = change;
        }
        else
        {
            s = period / 6.2831855F * (float) Math.asin(change / amplitude);
        }

        return -f * (amplitude * (float) Math.pow(2, 10 * time) * (float) Math.sin((time * duration - s) * (6.2831855F) / period)) + begin;
    }

    static float elasticEaseOut(float time, float begin, float change, float duration, float amplitude, float period)
    {
        float f = 1;

        if (time == 0)
        {
            return begin;
        }
        else if ((time /= duration) == 1)
        {
            return begin + change;
        }

        // Ease-out negates normalised time, so the exponent decays from 1 toward 2^-10; adding
        // change makes the wave settle around begin + change.
        time = -time;

        if (period == 0)
        {
            period = duration * 0.3f;
        }

        float s;

        if (amplitude == 0 || amplitude < Math.abs(change))
        {
            s = period / 4;
            f = RigEasingElastisch.elasticBlend(time, change, duration, amplitude, s, f);
            amplitude = change;
        }
        else
        {
            s = period / 6.2831855F * (float) Math.asin(change / amplitude);
        }

        return f * (amplitude * (float) Math.pow(2, 10 * time) * (float) Math.sin((time * duration - s) * (6.2831855F) / period)) + change + begin;
    }

    static float elasticEaseInOut(float time, float begin, float change, float duration, float amplitude, float period)
    {
        float f = 1;

        if (time == 0)
        {
            return begin;
        }
        else if ((time /= duration / 2) == 2)
        {
            return begin + change;
        }

        // After the shift, time lies in -1..1: negative values use the ease-in form at half
        // strength, and the rest is negated like ease-out.
        time -= 1;

        if (period == 0)
        {
            // The in-out default period is 0.45 of the duration, longer than the 0.3 used by the
            // one-sided curves.
            period = duration * (0.3f * 1.5f);
        }

        float s;

        if (amplitude == 0 || amplitude < Math.abs(change))
        {
            s = period / 4;
            f = RigEasingElastisch.elasticBlend(time, change, duration, amplitude, s, f);
            amplitude = change;
        }
        else
        {
            s = period / 6.2831855F * (float) Math.asin(change / amplitude);
        }

        if (time < 0)
        {
            f *= -0.5f;

            return f * (amplitude * (float) Math.pow(2, 10 * time) * (float) Math.sin((time * duration - s) * (6.2831855F) / period)) + begin;
        }
        else
        {
            time = -time;
            f *= 0.5f;

            return f * (amplitude * (float) Math.pow(2, 10 * time) * (float) Math.sin((time * duration - s) * (6.2831855F) / period)) + change + begin;
        }
    }

    /* Exponential */

    static float expoEaseIn(float time, float begin, float change, float duration)
    {
        return time == 0 ? begin : change * ((float) Math.pow(2, 10 * (time / duration - 1)) - RigEasingElastisch.POW_MIN) * RigEasingElastisch.POW_SCALE + begin;
    }

    static float expoEaseOut(float time, float begin, float change, float duration)
    {
        return time == 0 ? begin : change * (1 - ((float) Math.pow(2, -10 * time / duration) - RigEasingElastisch.POW_MIN) * RigEasingElastisch.POW_SCALE) + begin;
    }

    static float expoEaseInOut(float time, float begin, float change, float duration)
    {
        // The curve splits at the midpoint: expoEaseIn covers the first half of the change, and
        // expoEaseOut starts at begin + change / 2 for the rest. At time == halb the first branch
        // already returns exactly begin + change / 2.
        float halb = duration / 2;
        float changeHalb = change / 2;

        if (time <= halb)
        {
            return RigEasingElastisch.expoEaseIn(time, begin, changeHalb, halb);
        }

        return RigEasingElastisch.expoEaseOut(time - halb, begin + changeHalb, changeHalb, halb);
    }
}
