package braridor.bbs_mod.cubic.ik;

import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.data.types.ByteType;
import braridor.bbs_mod.data.types.IntType;
import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.data.types.NumericType;

/**
 * Feldtreiber auf Zwangsfeldern: Einfluss, Abschalten und weitere Felder. Jeder getriebene Wert geht
 * durch `klemme`.
 */
final class RigTreiberFeld
{
    private RigTreiberFeld()
    {}

    static boolean abgeschaltet(RigTreiber treiber, MapType c)
    {
        /* Ein Treiber auf `treiber_aus` entscheidet (beim Feld `enabled` umgekehrt); sonst gilt `aus`. */
        MapType t = c.has("treiber_aus") ? c.getMap("treiber_aus") : null;

        // `treiber_aus` without `typ` is ignored, and the stored `aus` flag applies.
        if (t != null && t.has("typ"))
        {
            // The fallback (1 for `enabled`, else 0) means a driver that cannot be evaluated leaves the constraint on.
            boolean aktiv = "enabled".equals(t.getString("feld"));
            boolean an = treiber.wert(t, aktiv ? 1F : 0F) > RigTreiber.BOOL_SCHWELLE;

            return aktiv ? !an : an;
        }

        return c.getBool("aus", false);
    }

    /** Überschreibt die getriebenen Felder im RNA des Zwangs mit ihren geklemmten Treiberwerten. */
    static void felderSetzen(RigTreiber treiber, MapType c)
    {
        MapType tf = c.has("treiber_felder") ? c.getMap("treiber_felder") : null;

        if (tf == null)
        {
            return;
        }

        MapType rna = RigZwangBasis.rna(c);

        for (String feld : tf.keys())
        {
            BaseType alt = rna.get(feld);
            // A missing or non-numeric old value gives 0 as the driver's fallback.
            float fest = alt instanceof NumericType n ? n.floatValue() : 0F;
            float v = klemme(feld, treiber.wert(tf.getMap(feld), fest));

            /* Typ des bisherigen Werts bewahren. */
            if (alt instanceof ByteType)
            {
                // Byte fields are treated as booleans, using the same threshold as `abgeschaltet`.
                rna.putBool(feld, v > RigTreiber.BOOL_SCHWELLE);
            }
            else if (alt instanceof IntType)
            {
                // The cast truncates toward zero. For example, 2.7 gives 2 and -2.7 gives -2.
                rna.putInt(feld, (int) v);
            }
            else
            {
                rna.putFloat(feld, v);
            }
        }
    }

    /** Wertebereiche getriebener Felder; unbekannte Felder bleiben ungeklemmt. */
    static float klemme(String feld, float v)
    {
        // Fields listed below without their own `min` keep 0 as the lower bound; for example,
        // `chain_count` gives 0 to 255.
        float min = 0F;
        float max = 1F;

        switch (feld == null ? "" : feld)
        {
            case "pole_angle", "ik_min_x", "ik_min_y", "ik_min_z", "ik_max_x", "ik_max_y", "ik_max_z" ->
            {
                min = -(float) Math.PI;
                max = (float) Math.PI;
            }
            case "chain_count" ->
            {
                max = 255F;
            }
            case "iterations" ->
            {
                min = 1F;
                max = 10000F;
            }
            case "distance", "rest_length" -> max = Float.MAX_VALUE;
            case "ik_stiffness_x", "ik_stiffness_y", "ik_stiffness_z" -> max = 0.99F;
            case "influence", "head_tail", "weight", "orient_weight", "eval_time" -> max = 1F;
            case "bulge_min", "bulge_smooth", "ik_stretch" -> max = 1F;
            case "bulge", "bulge_max" ->
            {
                min = 1F;
                max = 100F;
            }
            default ->
            {
                return v;
            }
        }

        // NaN passes through unchanged, because `Math.min` and `Math.max` return NaN.
        return Math.max(min, Math.min(max, v));
    }

    static float einfluss(RigTreiber treiber, MapType c)
    {
        // Without a driver, the stored `einfluss` (default 1) is used, still clamped to 0 to 1.
        return klemme("influence", treiber.wert(c.getMap("treiber"), c.getFloat("einfluss", 1F)));
    }

    /** Ein Zahlenfeld des Zwangs; existiert ein Feldtreiber dafür, dessen geklemmter Wert. */
    static float feld(RigTreiber treiber, MapType c, String rnaName, float vorgabe)
    {
        float fest = RigZwangBasis.zahl(c, rnaName, null, vorgabe);
        MapType tf = c.has("treiber_felder") ? c.getMap("treiber_felder") : null;

        if (tf != null && tf.has(rnaName))
        {
            return klemme(rnaName, treiber.wert(tf.getMap(rnaName), fest));
        }

        return fest;
    }
}
