/*
 * Builds each named easing as an IInterp through register, which wraps a five-argument function
 * and stores it in MAP under its key in declaration order. get looks up a key and falls back to
 * linear.
 */
package braridor.bbs_mod.utils.interps;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Die bekannten Verlaeufe, nach Schluessel.
 */
public class Interpolations
{
    /**
     * Must stay above the constants, because static fields initialize top-down and register would
     * otherwise write into a null map.
     */
    public static final Map<String, IInterp> MAP = new LinkedHashMap<>();

    /**
     * Holds a for the whole span and jumps to b only at x = 1; x = 0.99 still gives a.
     */
    public static final IInterp CONST = register("const", (preA, a, b, postB, x) -> x < 1 ? a : b);
    public static final IInterp LINEAR = register("linear", (preA, a, b, postB, x) -> Lerps.lerp(a, b, x));
    public static final IInterp HERMITE = register("hermite", (preA, a, b, postB, x) -> Lerps.hermite(preA, a, b, postB, x));
    public static final IInterp QUAD_IN = register("quad_in", (preA, a, b, postB, x) -> Lerps.lerp(a, b, x * x));
    /**
     * x(2 - x) eases out: x = 0.5 maps to 0.75.
     */
    public static final IInterp QUAD_OUT = register("quad_out", (preA, a, b, postB, x) -> Lerps.lerp(a, b, x * (2 - x)));
    /**
     * The two halves meet at 0.5; x = 0.25 maps to 0.125 and x = 0.75 to -1 + 2.5 * 0.75 = 0.875.
     */
    public static final IInterp QUAD_INOUT = register("quad_inout", (preA, a, b, postB, x) -> Lerps.lerp(a, b, x < 0.5 ? 2 * x * x : -1 + (4 - 2 * x) * x));
    public static final IInterp CUBIC_IN = register("cubic_in", (preA, a, b, postB, x) -> Lerps.lerp(a, b, x * x * x));
    public static final IInterp CUBIC_OUT = register("cubic_out", (preA, a, b, postB, x) -> Lerps.lerp(a, b, 1 - Math.pow(1 - x, 3)));
    /**
     * x = 0.25 maps to 4 * 0.25³ = 0.0625; the second half mirrors it, so x = 0.75 maps to 0.9375.
     */
    public static final IInterp CUBIC_INOUT = register("cubic_inout", (preA, a, b, postB, x) -> Lerps.lerp(a, b, x < 0.5 ? 4 * x * x * x : 1 - Math.pow(-2 * x + 2, 3) / 2));

    private static IInterp register(String key, Function function)
    {
        IInterp interp = new IInterp()
        {
            @Override
            public String getKey()
            {
                return key;
            }

            @Override
            public double interpolate(double preA, double a, double b, double postB, double x)
            {
                return function.apply(preA, a, b, postB, x);
            }

            @Override
            public String toString()
            {
                return key;
            }
        };

        MAP.put(key, interp);

        return interp;
    }

    /**
     * Der Verlauf mit diesem Schluessel; unbekannte ergeben {@link #LINEAR}.
     */
    public static IInterp get(String key)
    {
        return MAP.getOrDefault(key, LINEAR);
    }

    private interface Function
    {
        double apply(double preA, double a, double b, double postB, double x);
    }
}
