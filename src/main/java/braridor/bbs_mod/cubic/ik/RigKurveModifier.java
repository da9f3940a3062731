/*
 * Applies modifiers stored as maps with a "typ" key to a curve. zeit walks the list from last to
 * first, letting LIMITS clamp and STEPPED quantize the evaluation time; wert walks it from first
 * to last, letting GENERATOR, FNGENERATOR and LIMITS replace, add to or clamp the value. In both
 * passes a modifier is skipped when muted or outside its restricted frame range, and its result is
 * blended into the running value by einfluss, the influence weight with linear blend-in and
 * blend-out ramps. Types a pass does not handle are skipped without blending.
 */
package braridor.bbs_mod.cubic.ik;

import java.util.List;
import java.util.Set;

import braridor.bbs_mod.data.types.ListType;
import braridor.bbs_mod.data.types.MapType;

/** Zeit- und Wertmodifikatoren einer Treiberkurve. */
final class RigKurveModifier
{
    /**
     * Exactly the types one of the two passes acts on.
     */
    static final Set<String> KANN = Set.of("GENERATOR", "FNGENERATOR", "LIMITS", "STEPPED");

    private RigKurveModifier()
    {}

    private static boolean aktiv(MapType m, float evaltime)
    {
        if (m.getBool("mute", false))
        {
            return false;
        }

        // Without a restricted range a modifier is always active; with one, only for frame_start
        // <= evaltime <= frame_end, both inclusive.
        return !m.getBool("use_restricted_range", false) || (m.getFloat("frame_start", 0F) <= evaltime && m.getFloat("frame_end", 0F) >= evaltime);
    }

    /** Einflussgewicht inklusive Blend-In/Blend-Out. */
    private static float einfluss(MapType m, float evaltime)
    {
        // With use_influence off the weight is 1.
        float influence = m.getBool("use_influence", false) ? m.getFloat("influence", 1F) : 1F;

        if (m.getBool("use_restricted_range", false))
        {
            final float sfra = m.getFloat("frame_start", 0F);
            final float efra = m.getFloat("frame_end", 0F);
            final float blendin = m.getFloat("blend_in", 0F);
            final float blendout = m.getFloat("blend_out", 0F);

            // Outside the range the weight is 0, so blending keeps the previous value.
            if (evaltime < sfra || evaltime > efra)
            {
                return 0F;
            }
            else if (blendin != 0F && evaltime >= sfra && evaltime <= (sfra + blendin))
            {
                // Blend-in ramps up over blend_in frames: start 10, blend_in 4, time 12, influence
                // 1 gives 0.5.
                return influence * (evaltime - sfra) / blendin;
            }
            else if (blendout != 0F && evaltime <= efra && evaltime >= (efra - blendout))
            {
                // Blend-out ramps down: end 20, blend_out 5, time 18 gives (18 - 20) / -5 = 0.4;
                // where both ramps overlap, blend-in wins.
                return influence * (evaltime - efra) / -blendout;
            }
        }

        return influence;
    }

    /** Zeitmodifikatoren in umgekehrter Reihenfolge. */
    static float zeit(List<MapType> modifier, float cvalue, float evaltime)
    {
        // The last modifier transforms time first; each earlier one sees the already modified
        // time, also in its activity and influence checks.
        int i = modifier.size() - 1;

        while (i >= 0)
        {
            final MapType m = modifier.get(i);
            float nval = evaltime;

            if (!aktiv(m, evaltime))
            {
                i--;
                continue;
            }

            switch (m.getString("typ", ""))
            {
                case "LIMITS":
                {
                    if (m.getBool("use_min_x", false) && evaltime < m.getFloat("min_x", 0F))
                    {
                        nval = m.getFloat("min_x", 0F);
                    }

                    if (m.getBool("use_max_x", false) && evaltime > m.getFloat("max_x", 0F))
                    {
                        nval = m.getFloat("max_x", 0F);
                    }

                    break;
                }
                case "STEPPED":
                {
                    // Outside the enabled start or end bound, time stays unchanged.
                    final boolean uebergehen = (m.getBool("use_frame_start", false) && evaltime < m.getFloat("frame_start", 0F))
                        || (m.getBool("use_frame_end", false) && evaltime > m.getFloat("frame_end", 0F));

                    if (!uebergehen)
                    {
                        final float step = m.getFloat("frame_step", 2F);
                        final float offset = m.getFloat("frame_offset", 0F);
                        // The cast truncates toward zero: step 2, offset 0, time 5.5 gives block 2
                        // and time 4; time -1.5 gives block 0 and time 0.
                        final int block = (int) ((evaltime - offset) / step);

                        nval = block * step + offset;
                    }

                    break;
                }
                default:
                {
                    // Unhandled types are skipped without blending.
                    i--;
                    continue;
                }
            }

            final float f = einfluss(m, evaltime);

            // Weight 1 replaces the time, 0 keeps it, values in between interpolate linearly.
            evaltime += (nval - evaltime) * f;
            i--;
        }

        return evaltime;
    }

    /** Wertmodifikatoren vorwaerts in gespeicherter Reihenfolge. */
    static float wert(List<MapType> modifier, float cvalue, float evaltime)
    {
        for (MapType m : modifier)
        {
            // nval starts as the incoming value, so LIMITS clamps it and a branch that sets
            // nothing leaves it unchanged.
            float nval = cvalue;

            if (!aktiv(m, evaltime))
            {
                continue;
            }

            final boolean additiv = m.getBool("use_additive", false);

            switch (m.getString("typ", ""))
            {
                case "GENERATOR":
                {
                    final ListType k = m.getList("coefficients");

                    // Missing or empty coefficients skip the modifier entirely, blending included.
                    if (k == null || k.size() == 0)
                    {
                        continue;
                    }

                    float value;

                    if ("POLYNOMIAL_FACTORISED".equals(m.getString("mode", "POLYNOMIAL")))
                    {
                        value = 1F;

                        // Factorised mode multiplies pairs (k[i] * t + k[i+1]) and ignores an odd
                        // trailing coefficient; e.g. [1, -1, 2, 0] at t = 3 gives 2 * 6 = 12.
                        for (int i = 0; i + 1 < k.size(); i += 2)
                        {
                            value *= k.getFloat(i) * evaltime + k.getFloat(i + 1);
                        }

                        nval = additiv ? cvalue + value : value;
                    }
                    else
                    {
                        value = 0F;
                        float potenz = 1F;

                        // Coefficient i multiplies t^i: [1, 2, 3] at t = 2 gives 1 + 4 + 12 = 17.
                        for (int i = 0; i < k.size(); i++)
                        {
                            value += k.getFloat(i) * potenz;
                            potenz *= evaltime;
                        }

                        // With poly_order 0 the incoming value is kept even though the sum was
                        // computed.
                        if (m.getInt("poly_order", 1) != 0)
                        {
                            nval = additiv ? cvalue + value : value;
                        }
                    }

                    break;
                }
                case "FNGENERATOR":
                {
                    final double arg = m.getFloat("phase_multiplier", 1F) * evaltime + m.getFloat("phase_offset", 0F);
                    final Double fn = switch (m.getString("function_type", "SIN"))
                    {
                        case "SIN" -> Math.sin(arg);
                        case "COS" -> Math.cos(arg);
                        case "SINC" -> arg == 0D ? 1D : Math.sin(arg) / arg;
                        // TAN is undefined near odd multiples of pi/2, LN needs arg > 1, SQRT
                        // needs arg > 0; an unknown function type also gives null.
                        case "TAN" -> Math.abs((arg - Math.PI / 2D) % Math.PI) < 1e-9D ? null : Math.tan(arg);
                        case "LN" -> arg > 1D ? Math.log(arg) : null;
                        case "SQRT" -> arg > 0D ? Math.sqrt(arg) : null;
                        default -> null;
                    };

                    // An undefined result replaces the value with 0 unless additive, in which case
                    // it is kept; blending still applies.
                    if (fn == null)
                    {
                        if (!additiv)
                        {
                            nval = 0F;
                        }

                        break;
                    }

                    // E.g. SIN with amplitude 2, value_offset 1, phase multiplier 1 and offset 0
                    // at time pi/2 gives 3.
                    final float value = (float) (m.getFloat("amplitude", 1F) * fn + m.getFloat("value_offset", 0F));

                    nval = additiv ? cvalue + value : value;

                    break;
                }
                case "LIMITS":
                {
                    if (m.getBool("use_min_y", false) && nval < m.getFloat("min_y", 0F))
                    {
                        nval = m.getFloat("min_y", 0F);
                    }

                    if (m.getBool("use_max_y", false) && nval > m.getFloat("max_y", 0F))
                    {
                        nval = m.getFloat("max_y", 0F);
                    }

                    break;
                }
                default:
                {
                    continue;
                }
            }

            // Same linear blend as in zeit, applied to the value.
            final float f = einfluss(m, evaltime);

            cvalue += (nval - cvalue) * f;
        }

        return cvalue;
    }
}
