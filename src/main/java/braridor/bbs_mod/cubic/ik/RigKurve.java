/*
 * Evaluates a driver curve read from a MapType: entries of "keys" become Punkt objects and the
 * maps under "modifiers" are kept as they are for RigKurveModifier. Evaluation runs the time
 * modifiers first, then samples the keys at the modified time, extrapolating at or beyond the
 * first or last key and interpolating between them through RigKurveInterpolation, then applies the
 * value modifiers to that result. A curve without keys acts as identity on the driver value in
 * wert but starts from 0 in wertZeit. Extrapolation is flat unless the curve declares "LINEAR"
 * extrapolation.
 */
package braridor.bbs_mod.cubic.ik;

import java.util.ArrayList;
import java.util.List;

import braridor.bbs_mod.data.types.ListType;
import braridor.bbs_mod.data.types.MapType;

/** Daten einer Rig-Treiberkurve mit ihren später genutzten Blender-Kanalmodifikatoren. */
public final class RigKurve
{
    /** Ein kompakter Blender-Keyframe: Kontrollpunkt mit beiden Handles und Interpolation. */
    static final class Punkt
    {
        float x;
        float y;
        float hlx;
        float hly;
        float hrx;
        float hry;
        /**
         * back, amplitude and period are handed to RigEasing for segments whose interpolation is
         * neither BEZIER, LINEAR nor CONSTANT.
         */
        float back;
        float amplitude;
        float period;
        String interp = "BEZIER";
        String easing = "AUTO";
    }

    private final List<Punkt> punkte = new ArrayList<>();
    private final List<MapType> modifier = new ArrayList<>();
    /**
     * True only when "extrapolation" is exactly "LINEAR"; a null map or any other value gives flat
     * extrapolation.
     */
    private final boolean linearExtrapolation;

    private RigKurve(MapType kurve)
    {
        // A null map yields a curve with no keys and no modifiers.
        this.linearExtrapolation = kurve != null && "LINEAR".equals(kurve.getString("extrapolation"));

        ListType keys = kurve == null ? null : kurve.getList("keys");

        // Keys are kept in stored order, and the binary search in RigKurveInterpolation relies on
        // them being sorted by x; each key needs "co", "hl" and "hr" lists with at least two
        // floats.
        for (int i = 0; keys != null && i < keys.size(); i++)
        {
            MapType k = keys.getMap(i);
            Punkt p = new Punkt();

            p.x = k.getList("co").getFloat(0);
            p.y = k.getList("co").getFloat(1);
            p.hlx = k.getList("hl").getFloat(0);
            p.hly = k.getList("hl").getFloat(1);
            p.hrx = k.getList("hr").getFloat(0);
            p.hry = k.getList("hr").getFloat(1);
            p.interp = k.getString("interp", "BEZIER");
            p.easing = k.getString("easing", "AUTO");
            // Default overshoot for back easing when the key does not store one.
            p.back = k.getFloat("back", 1.70158F);
            p.amplitude = k.getFloat("amplitude", 0F);
            p.period = k.getFloat("period", 0F);
            this.punkte.add(p);
        }

        ListType mods = kurve == null ? null : kurve.getList("modifiers");

        for (int i = 0; mods != null && i < mods.size(); i++)
        {
            this.modifier.add(mods.getMap(i));
        }
    }

    public static RigKurve lesen(MapType kurve)
    {
        return new RigKurve(kurve);
    }

    /**
     * Reads only the "typ" of each modifier, in stored order and with "" for a missing type,
     * without building a curve.
     */
    public static List<String> modifierTypen(MapType kurve)
    {
        List<String> typen = new ArrayList<>();
        ListType mods = kurve == null ? null : kurve.getList("modifiers");

        for (int i = 0; mods != null && i < mods.size(); i++)
        {
            typen.add(mods.getMap(i).getString("typ", ""));
        }

        return typen;
    }

    /** Wert der Kurve fuer den Treiberwert {@code treiberwert}. */
    public float wert(float treiberwert)
    {
        float evaltime = treiberwert;
        float cvalue = 0F;

        // Without keys the driver value passes through as the curve value, but only when every
        // modifier with a restricted range contains evaltime; e.g. a range 0..10 with driver value
        // 12 leaves cvalue at 0.
        if (this.punkte.isEmpty())
        {
            boolean linear = true;

            for (MapType m : this.modifier)
            {
                if (m.getBool("use_restricted_range", false) && (!(m.getFloat("frame_start", 0F) <= evaltime) || !(m.getFloat("frame_end", 0F) >= evaltime)))
                {
                    linear = false;
                }
            }

            if (linear)
            {
                cvalue = evaltime;
            }
        }

        // Time modifiers run before sampling, so LIMITS and STEPPED change where the keys are
        // read; for a keyless curve cvalue already holds the identity value.
        float devaltime = RigKurveModifier.zeit(this.modifier, cvalue, evaltime);

        if (!this.punkte.isEmpty())
        {
            cvalue = this.stuetzpunkte(devaltime);
        }

        // Value modifiers receive the modified time, which GENERATOR and FNGENERATOR use as their
        // input.
        return RigKurveModifier.wert(this.modifier, cvalue, devaltime);
    }

    /** Wert zur Zeit {@code zeit}, ohne lineare Identitaet bei einer Kurve ohne Kontrollpunkte. */
    public float wertZeit(float zeit)
    {
        // Unlike wert, a keyless curve starts from 0, so only value modifiers can make the result
        // nonzero.
        float devaltime = RigKurveModifier.zeit(this.modifier, 0F, zeit);
        float cvalue = this.punkte.isEmpty() ? 0F : this.stuetzpunkte(devaltime);

        return RigKurveModifier.wert(this.modifier, cvalue, devaltime);
    }

    private float stuetzpunkte(float evaltime)
    {
        Punkt erst = this.punkte.get(0);
        Punkt letzt = this.punkte.get(this.punkte.size() - 1);

        // At or before the first key, extrapolate from key 0 toward key 1; at or after the last
        // key, from the last key toward the one before it; a single key always takes the first
        // branch.
        if (evaltime <= erst.x)
        {
            return this.extrapoliere(0, 1, evaltime);
        }
        else if (letzt.x <= evaltime)
        {
            return this.extrapoliere(this.punkte.size() - 1, -1, evaltime);
        }

        return RigKurveInterpolation.interpoliere(this.punkte, evaltime);
    }

    /** Blender-Extrapolation: konstant oder lineare Endsteigung. */
    private float extrapoliere(int ende, int richtung, float evaltime)
    {
        Punkt p = this.punkte.get(ende);

        // A CONSTANT end key, or a curve without linear extrapolation, holds the end value flat.
        if ("CONSTANT".equals(p.interp) || !this.linearExtrapolation)
        {
            return p.y;
        }

        if ("LINEAR".equals(p.interp))
        {
            if (this.punkte.size() == 1)
            {
                return p.y;
            }

            // A LINEAR end key continues the slope of its end segment: keys (0,0) and (2,4) at
            // evaltime -1 give fac = 4 / 2 = 2, dx = 1, result 0 - 2 * 1 = -2.
            Punkt nachbar = this.punkte.get(ende + richtung);
            float dx = p.x - evaltime;
            float fac = nachbar.x - p.x;

            // Both keys at the same x would divide by zero, so the end value is held.
            if (fac == 0F)
            {
                return p.y;
            }

            fac = (nachbar.y - p.y) / fac;

            return p.y - fac * dx;
        }

        // Otherwise the slope comes from the outer handle: the left handle before the first key,
        // the right handle after the last.
        float hx = richtung > 0 ? p.hlx : p.hrx;
        float hy = richtung > 0 ? p.hly : p.hry;
        float dx = p.x - evaltime;
        float fac = p.x - hx;

        // A handle at the key's own x would divide by zero, so the value stays flat.
        if (fac == 0F)
        {
            return p.y;
        }

        fac = (p.y - hy) / fac;

        return p.y - fac * dx;
    }
}
