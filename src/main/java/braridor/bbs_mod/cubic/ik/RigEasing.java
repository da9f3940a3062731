/*
 * Maps an interpolation name and an easing direction to one curve function and evaluates it at a
 * given time. Every curve takes (time, begin, change, duration) and is built to give begin at time
 * 0 and begin + change at time == duration. wert picks the family from interp and the direction
 * from the easing flags. Cubic, quad, quart, quint and sine are delegated to RigEasingKurven, and
 * elastic and expo to RigEasingElastisch, while back, bounce and circular are computed here. All
 * functions are static and keep no state, so calls need no particular order.
 */
package braridor.bbs_mod.cubic.ik;

/**
 * Easing-Funktionen zur Interpolation zwischen Keyframes.
 * Signature: easing(time, begin, change, duration, ...).
 */
public final class RigEasing
{
    /**
     * Private constructor: the class only holds static functions and is never instantiated.
     */
    private RigEasing()
    {}

    /**
     * Berechnet den Easing-Wert anhand des Interpolationstyps.
     */
    public static float wert(String interp,
        String easing,
        float time,
        float begin,
        float change,
        float duration,
        float back,
        float amplitude,
        float period)
    {
        // Only these three exact strings are recognized; any other easing value, including null,
        // leaves all flags false, so the family's default branch is taken. The defaults differ:
        // back, bounce and elastic fall back to ease-out, while circ, cubic, expo, quad, quart,
        // quint and sine fall back to ease-in.
        boolean ein = "EASE_IN".equals(easing);
        boolean aus = "EASE_OUT".equals(easing);
        boolean beides = "EASE_IN_OUT".equals(easing);

        // Switching on a null interp throws NullPointerException; an unknown name reaches default
        // and returns begin, so the value stays constant over the whole interval.
        switch (interp)
        {
            case "BACK":
                if (ein)
                {
                    return RigEasing.backEaseIn(time, begin, change, duration, back);
                }
                else if (beides)
                {
                    return RigEasing.backEaseInOut(time, begin, change, duration, back);
                }

                return RigEasing.backEaseOut(time, begin, change, duration, back);

            case "BOUNCE":
                if (ein)
                {
                    return RigEasing.bounceEaseIn(time, begin, change, duration);
                }
                else if (beides)
                {
                    return RigEasing.bounceEaseInOut(time, begin, change, duration);
                }

                return RigEasing.bounceEaseOut(time, begin, change, duration);

            case "CIRC":
                if (aus)
                {
                    return RigEasing.circEaseOut(time, begin, change, duration);
                }
                else if (beides)
                {
                    return RigEasing.circEaseInOut(time, begin, change, duration);
                }

                return RigEasing.circEaseIn(time, begin, change, duration);

            case "CUBIC":
                if (aus)
                {
                    return RigEasingKurven.cubicEaseOut(time, begin, change, duration);
                }
                else if (beides)
                {
                    return RigEasingKurven.cubicEaseInOut(time, begin, change, duration);
                }

                return RigEasingKurven.cubicEaseIn(time, begin, change, duration);

            case "ELASTIC":
                if (ein)
                {
                    return RigEasingElastisch.elasticEaseIn(time, begin, change, duration, amplitude, period);
                }
                else if (beides)
                {
                    return RigEasingElastisch.elasticEaseInOut(time, begin, change, duration, amplitude, period);
                }

                return RigEasingElastisch.elasticEaseOut(time, begin, change, duration, amplitude, period);

            case "EXPO":
                if (aus)
                {
                    return RigEasingElastisch.expoEaseOut(time, begin, change, duration);
                }
                else if (beides)
                {
                    return RigEasingElastisch.expoEaseInOut(time, begin, change, duration);
                }

                return RigEasingElastisch.expoEaseIn(time, begin, change, duration);

            case "QUAD":
                if (aus)
                {
                    return RigEasingKurven.quadEaseOut(time, begin, change, duration);
                }
                else if (beides)
                {
                    return RigEasingKurven.quadEaseInOut(time, begin, change, duration);
                }

                return RigEasingKurven.quadEaseIn(time, begin, change, duration);

            case "QUART":
                if (aus)
                {
                    return RigEasingKurven.quartEaseOut(time, begin, change, duration);
                }
                else if (beides)
                {
                    return RigEasingKurven.quartEaseInOut(time, begin, change, duration);
                }

                return RigEasingKurven.quartEaseIn(time, begin, change, duration);

            case "QUINT":
                if (aus)
                {
                    return RigEasingKurven.quintEaseOut(time, begin, change, duration);
                }
                else if (beides)
                {
                    return RigEasingKurven.quintEaseInOut(time, begin, change, duration);
                }

                return RigEasingKurven.quintEaseIn(time, begin, change, duration);

            case "SINE":
                if (aus)
                {
                    return RigEasingKurven.sineEaseOut(time, begin, change, duration);
                }
                else if (beides)
                {
                    return RigEasingKurven.sineEaseInOut(time, begin, change, duration);
                }

                return RigEasingKurven.sineEaseIn(time, begin, change, duration);

            default:
                return begin;
        }
    }

    /* Back */

    static float backEaseIn(float time, float begin, float change, float duration, float overshoot)
    {
        // Time is normalised to 0..1. The term t^2 * ((overshoot + 1) * t - overshoot) is negative
        // while t < overshoot / (overshoot + 1), which is where the curve dips below begin before
        // rising.
        time /= duration;

        return change * time * time * ((overshoot + 1) * time - overshoot) + begin;
    }

    static float backEaseOut(float time, float begin, float change, float duration, float overshoot)
    {
        // Shifting time to -1..0 mirrors the ease-in shape; at t = -1 the bracket is 1 * (-1) + 1
        // = 0, so the curve starts at begin and reaches begin + change at t = 0.
        time = time / duration - 1;

        return change * (time * time * ((overshoot + 1) * time + overshoot) + 1) + begin;
    }

    static float backEaseInOut(float time, float begin, float change, float duration, float overshoot)
    {
        // Only the in-out variant multiplies the overshoot by 1.525, so the same back value
        // overshoots more here than in backEaseIn or backEaseOut.
        overshoot *= 1.525f;

        // Dividing by half the duration rescales time to 0..2. Below 1 the curve is a half-change
        // ease-in; above it, 2 is subtracted and the term plus 2 ends at change. Both halves give
        // change / 2 at the midpoint, so the curve is continuous there.
        if ((time /= duration / 2) < 1)
        {
            return change / 2 * (time * time * ((overshoot + 1) * time - overshoot)) + begin;
        }
        time -= 2;

        return change / 2 * (time * time * ((overshoot + 1) * time + overshoot) + 2) + begin;
    }

    /* Bounce */

    static float bounceEaseOut(float time, float begin, float change, float duration)
    {
        // Four parabolic arcs over normalised time, split at 1/2.75, 2/2.75 and 2.5/2.75. Each
        // later arc is centred on 1.5, 2.25 or 2.625 over 2.75 and lifted by 0.75, 0.9375 or
        // 0.984375, so the bounces shrink toward 1. Example: t = 0.5 falls in the second arc; 0.5
        // - 0.5455 = -0.0455, and 7.5625 * 0.00207 + 0.75 is about 0.766.
        time /= duration;

        if (time < 1 / 2.75f)
        {
            return change * (7.5625f * time * time) + begin;
        }
        else if (time < 2 / 2.75f)
        {
            time -= (1.5f / 2.75f);

            return change * (7.5625f * time * time + 0.75f) + begin;
        }
        else if (time < 2.5f / 2.75f)
        {
            time -= (2.25f / 2.75f);

            return change * (7.5625f * time * time + 0.9375f) + begin;
        }

        time -= (2.625f / 2.75f);

        return change * (7.5625f * time * time + 0.984375f) + begin;
    }

    static float bounceEaseIn(float time, float begin, float change, float duration)
    {
        // Ease-in is ease-out run backwards from duration and flipped by subtracting from change.
        return change - RigEasing.bounceEaseOut(duration - time, 0, change, duration) + begin;
    }

    static float bounceEaseInOut(float time, float begin, float change, float duration)
    {
        // Both halves pass doubled time against the full duration, so each plays a complete bounce
        // at half the change; the second half is raised by change / 2 so it continues where the
        // first ends.
        if (time < duration / 2)
        {
            return RigEasing.bounceEaseIn(time * 2, 0, change, duration) * 0.5f + begin;
        }

        return RigEasing.bounceEaseOut(time * 2 - duration, 0, change, duration) * 0.5f + change * 0.5f + begin;
    }

    /* Circular */

    static float circEaseIn(float time, float begin, float change, float duration)
    {
        // For time outside 0..duration, 1 - t^2 turns negative and Math.sqrt returns NaN.
        time /= duration;

        return -change * ((float) Math.sqrt(1 - time * time) - 1) + begin;
    }

    static float circEaseOut(float time, float begin, float change, float duration)
    {
        time = time / duration - 1;

        return change * (float) Math.sqrt(1 - time * time) + begin;
    }

    static float circEaseInOut(float time, float begin, float change, float duration)
    {
        // Time is rescaled to 0..2. The first half is a half-change circular ease-in; the second
        // is shifted to -1..0 and lifted by 1, so it ends at change.
        if ((time /= duration / 2) < 1)
        {
            return -change / 2 * ((float) Math.sqrt(1 - time * time) - 1) + begin;
        }
        time -= 2;

        return change / 2 * ((float) Math.sqrt(1 - time * time) + 1) + begin;
    }
}
