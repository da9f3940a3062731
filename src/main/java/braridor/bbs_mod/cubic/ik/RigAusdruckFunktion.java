/*
 * Turns a function name plus its already parsed argument nodes into a node that evaluates the call
 * each time it is given variable values. min and max are checked first, for any count of at least
 * one argument. All other names are chosen by argument count, so one name can differ by arity. log
 * with one argument is the natural log and with two uses a base. clamp with one argument limits to
 * [0,1] and with three to [lo,hi]. An unknown name or arity returns null, and the caller must
 * handle that.
 */
package braridor.bbs_mod.cubic.ik;

import java.util.List;

/**
 * Funktions-Aufrufe ({@code name(args…)}) fuer {@link RigAusdruckParser}.
 * {@code min}/{@code max} nehmen beliebig viele Args; Winkel sind in Radiant
 * ({@code radians/degrees} rechnen um). Unbekannte Funktionen liefern {@code null}.
 */
final class RigAusdruckFunktion
{
    private RigAusdruckFunktion()
    {}

    /**
     * Evaluates the i-th argument node against the same variable values.
     */
    private static double arg(List<RigAusdruckKnoten> args, int i, double[] vars)
    {
        return args.get(i).wert(vars);
    }

    static RigAusdruckKnoten funktion(String n, List<RigAusdruckKnoten> args)
    {
        int k = args.size();

        if (("min".equals(n) || "max".equals(n)) && k >= 1)
        {
            boolean min = "min".equals(n);

            return vars -> {
                // Folds left to right from the first argument. For example, max(3,7,5) goes 3 → 7
                // → 7.
                double r = arg(args, 0, vars);
                for (int i = 1; i < args.size(); i++)
                {
                    double v = arg(args, i, vars);
                    r = min ? Math.min(r, v) : Math.max(r, v);
                }
                return r;
            };
        }

        if (k == 1)
        {
            RigAusdruckKnoten knoten = switch (n)
            {
                case "abs", "fabs" -> vars -> Math.abs(arg(args, 0, vars));
                case "floor" -> vars -> Math.floor(arg(args, 0, vars));
                case "ceil" -> vars -> Math.ceil(arg(args, 0, vars));
                // The cast to long truncates toward zero and is widened back to double. For
                // example, -2.7 gives -2 and NaN gives 0.
                case "trunc", "int" -> vars -> (long) arg(args, 0, vars);
                // rint rounds halves to the even neighbour, so 2.5 gives 2 and 3.5 gives 4.
                case "round" -> vars -> Math.rint(arg(args, 0, vars));
                case "sin" -> vars -> Math.sin(arg(args, 0, vars));
                case "cos" -> vars -> Math.cos(arg(args, 0, vars));
                case "tan" -> vars -> Math.tan(arg(args, 0, vars));
                case "asin" -> vars -> Math.asin(arg(args, 0, vars));
                case "acos" -> vars -> Math.acos(arg(args, 0, vars));
                case "atan" -> vars -> Math.atan(arg(args, 0, vars));
                case "radians" -> vars -> Math.toRadians(arg(args, 0, vars));
                case "degrees" -> vars -> Math.toDegrees(arg(args, 0, vars));
                case "exp" -> vars -> Math.exp(arg(args, 0, vars));
                case "log" -> vars -> Math.log(arg(args, 0, vars));
                case "sqrt" -> vars -> Math.sqrt(arg(args, 0, vars));
                case "clamp" -> vars -> Math.max(0, Math.min(1, arg(args, 0, vars))); // clamp01
                default -> null;
            };

            return knoten;
        }

        if (k == 2)
        {
            RigAusdruckKnoten knoten = switch (n)
            {
                case "atan2" -> vars -> Math.atan2(arg(args, 0, vars), arg(args, 1, vars));
                case "pow" -> vars -> Math.pow(arg(args, 0, vars), arg(args, 1, vars));
                // Java's % keeps the sign of the dividend, so fmod(-7, 3) is -1.
                case "fmod" -> vars -> arg(args, 0, vars) % arg(args, 1, vars);
                // Change of base: log(8, 2) is ln 8 / ln 2, about 3.
                case "log" -> vars -> Math.log(arg(args, 0, vars)) / Math.log(arg(args, 1, vars));
                default -> null;
            };

            return knoten;
        }

        if (k == 3)
        {
            RigAusdruckKnoten knoten = switch (n)
            {
                case "lerp" -> vars -> {
                    double x = arg(args, 0, vars), y = arg(args, 1, vars), t = arg(args, 2, vars);
                    // t=0 yields x, t=1 yields y, and t outside [0,1] extrapolates.
                    return x * (1 - t) + y * t;
                };
                case "clamp" -> vars -> {
                    double x = arg(args, 0, vars), lo = arg(args, 1, vars), hi = arg(args, 2, vars);
                    return Math.max(lo, Math.min(hi, x));
                };
                case "smoothstep" -> vars -> {
                    double e0 = arg(args, 0, vars), e1 = arg(args, 1, vars), x = arg(args, 2, vars);
                    // Equal edges give t=0 instead of dividing by zero. For example, e0=0, e1=2,
                    // x=1 gives t=0.5, and the result is 0.5.
                    double t = e1 == e0 ? 0 : Math.max(0, Math.min(1, (x - e0) / (e1 - e0)));
                    return t * t * (3 - 2 * t);
                };
                default -> null;
            };

            return knoten;
        }

        // Any other count, including zero arguments, has no function.
        return null;
    }
}
