/*
 * Evaluates driver maps to a float: each entry in "vars" is turned into a number by
 * RigTreiberVariable, the numbers are combined according to "typ", and the result is passed
 * through a cached curve when "kurve" is present, otherwise through the "poly" coefficients. The
 * fields regler, knochen, rahmen and bild are the context that variable and field evaluation read
 * from. Unsupported driver types and curve modifiers are tallied in unbekannt under a prefixed key
 * rather than failing. Field drivers on constraints are handed on to RigTreiberFeld with this
 * instance as context.
 */
package braridor.bbs_mod.cubic.ik;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import braridor.bbs_mod.bobj.BOBJArmature;
import braridor.bbs_mod.bobj.BOBJBone;
import braridor.bbs_mod.data.types.ListType;
import braridor.bbs_mod.data.types.MapType;

/**
 * Wertet Treiber aus: Variablen, Treibertyp, dann Kurve oder Polynom. Hält Regler, Knochen und Rahmen
 * für Variablen und Feldtreiber.
 *
 * Unbekannte Typen, Modifier und Quellen werden in `unbekannt` gezählt.
 */
public final class RigTreiber
{
    public final RigRegler regler = new RigRegler();
    public final Map<String, Integer> unbekannt = new HashMap<>();

    public BOBJArmature knochen;
    public RigRahmen rahmen;
    public float bild;

    final Map<String, RigAusdruck> ausdruecke = new HashMap<>();
    /**
     * Keyed by map identity, so a curve is built once per driver map object and is not rebuilt if
     * that map's contents change later.
     */
    private final Map<MapType, RigKurve> kurven = new IdentityHashMap<>();
    private Map<MapType, RigTreiberVariable.Beschreibung> variablen;

    /** Schwelle, über der ein Treiberwert als "an" gilt. */
    public static final float BOOL_SCHWELLE = 0.49999994F;

    /**
     * The identity map is created on first use, and each variable map gets exactly one description
     * that later calls reuse.
     */
    RigTreiberVariable.Beschreibung variable(MapType daten)
    {
        if (variablen == null)
        {
            variablen = new IdentityHashMap<>();
        }

        return variablen.computeIfAbsent(daten, RigTreiberVariable.Beschreibung::new);
    }

    public void lade(MapType regler)
    {
        this.regler.lade(regler);
    }

    /** Wertet einen Treiber aus; `ersatz`, wenn er fehlt oder nicht auswertbar ist. */
    public float wert(MapType treiber, float ersatz)
    {
        // A driver without "typ" never has its variables evaluated.
        if (treiber == null || !treiber.has("typ"))
        {
            return ersatz;
        }

        float x = treiberwert(treiber);

        // NaN arrives only from an unrecognised type, so such drivers fall back to ersatz.
        if (Float.isNaN(x))
        {
            return ersatz;
        }

        if (treiber.has("kurve"))
        {
            return kurve(treiber).wert(x);
        }

        return polynom(treiber, x);
    }

    /** Treiber-Modifier als Polynom: `a0 + a1·x + a2·x² + …`; ohne Koeffizienten bleibt es bei x. */
    private static float polynom(MapType treiber, float x)
    {
        ListType poly = treiber.has("poly") ? treiber.getList("poly") : null;

        if (poly == null || poly.size() == 0)
        {
            return x;
        }

        // p holds x to the power i; for poly [1, 2, 3] and x = 2 the loop gives 1 + 4 + 12 = 17.
        float y = 0F;
        float p = 1F;

        for (int i = 0; i < poly.size(); i++)
        {
            y += poly.getFloat(i) * p;
            p *= x;
        }

        return y;
    }

    /** Kurven werden einmal je Treiber gebaut und zwischengespeichert; nicht unterstützte Modifier werden gezählt. */
    private RigKurve kurve(MapType treiber)
    {
        RigKurve k = kurven.get(treiber);

        if (k == null)
        {
            MapType kurve = treiber.getMap("kurve");

            // Modifiers are checked only while the curve is built, so each unsupported one is
            // counted once per driver map, not once per evaluation.
            for (String typ : RigKurve.modifierTypen(kurve))
            {
                if (!RigKurveModifier.KANN.contains(typ))
                {
                    zaehle("fmodifier:" + typ);
                }
            }

            k = RigKurve.lesen(kurve);
            kurven.put(treiber, k);
        }

        return k;
    }

    private float treiberwert(MapType t)
    {
        ListType vs = t.getList("vars");
        // A missing "vars" list behaves as zero variables, which gives 0 for SUM, AVERAGE, MIN and
        // MAX.
        int n = vs == null ? 0 : vs.size();
        float[] werte = new float[n];

        for (int i = 0; i < n; i++)
        {
            werte[i] = RigTreiberVariable.wert(this, vs.getMap(i));
        }

        String typ = t.getString("typ", "SUM");

        switch (typ == null ? "SUM" : typ)
        {
            case "SUM", "AVERAGE" ->
            {
                float s = 0F;

                for (float v : werte)
                {
                    s += v;
                }

                // Only AVERAGE with more than one value divides; for values 2 and 4 it returns 3,
                // and a single value is returned unchanged.
                return "AVERAGE".equals(typ) && n > 1 ? s / n : s;
            }
            case "MIN", "MAX" ->
            {
                float v = 0F;

                for (int i = 0; i < n; i++)
                {
                    // The first value seeds v; with no variables v stays 0.
                    v = i == 0 ? werte[i] : "MAX".equals(typ) ? Math.max(werte[i], v) : Math.min(werte[i], v);
                }

                return v;
            }
            case "SCRIPTED" -> { return RigTreiberSkript.wert(this, t, vs, werte); }
            default ->
            {
                // Counted on every evaluation, so the tally grows with each frame that uses this
                // driver.
                zaehle("typ:" + typ);

                return Float.NaN;
            }
        }
    }

    /* — Kontext für Variablen und Feldtreiber — */

    BOBJBone bone(String name)
    {
        // Yields null when no armature is attached or the name is null or empty.
        return knochen == null || name == null || name.isEmpty() ? null : knochen.bones.get(name);
    }

    RigRahmen rahmen()
    {
        // Without an assigned frame, an identity frame is created once and kept.
        if (rahmen == null)
        {
            rahmen = RigRahmen.einheit();
        }

        return rahmen;
    }

    /** Euler-Reihenfolge eines Knochens, `XYZ` als Vorgabe. */
    static String ordnung(BOBJBone b)
    {
        return b.eulerOrdnung == null || b.eulerOrdnung.isEmpty() ? "XYZ" : b.eulerOrdnung;
    }

    /* — delegiert an RigTreiberFeld — */

    public boolean abgeschaltet(MapType c) { return RigTreiberFeld.abgeschaltet(this, c); }

    public void felderSetzen(MapType c) { RigTreiberFeld.felderSetzen(this, c); }

    public static float klemme(String feld, float v) { return RigTreiberFeld.klemme(feld, v); }

    public float einfluss(MapType c) { return RigTreiberFeld.einfluss(this, c); }

    public float feld(MapType c, String rnaName, float vorgabe) { return RigTreiberFeld.feld(this, c, rnaName, vorgabe); }

    void zaehle(String was)
    {
        // Increments the count for this key, starting at 1.
        unbekannt.merge(was, 1, Integer::sum);
    }
}
