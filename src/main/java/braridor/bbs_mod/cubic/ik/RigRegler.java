/*
 * Holds per-bone, per-property controller values loaded from a MapType, where each property map
 * gives its default under "wert" and an optional type under "art". schema keeps those description
 * maps in insertion order and drives reset, bone listing and the signature. werte holds the
 * current values and accepts writes only for properties that lade created.
 */
package braridor.bbs_mod.cubic.ik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import braridor.bbs_mod.data.types.MapType;

/** Interaktive Regler eines Rigs */
public final class RigRegler
{
    /**
     * Current values; changed only by lade and setze, and never gains keys through setze.
     */
    private final Map<String, Map<String, Float>> werte = new HashMap<>();
    private final Map<String, Map<String, MapType>> schema = new LinkedHashMap<>();

    /**
     * Adds to existing entries without clearing them; reloading a bone replaces its whole property
     * set. Entries whose getMap is null are skipped, and a bone left with no property is not
     * registered.
     */
    public void lade(MapType regler)
    {
        if (regler == null)
        {
            return;
        }

        for (String bone : regler.keys())
        {
            MapType props = regler.getMap(bone);

            if (props == null)
            {
                continue;
            }

            Map<String, Float> w = new HashMap<>();
            Map<String, MapType> s = new LinkedHashMap<>();

            for (String prop : props.keys())
            {
                MapType d = props.getMap(prop);

                if (d != null)
                {
                    // The initial value is the description's "wert", or 0 when it is absent.
                    w.put(prop, d.getFloat("wert", 0F));
                    s.put(prop, d);
                }
            }

            if (!w.isEmpty())
            {
                this.werte.put(bone, w);
                this.schema.put(bone, s);
            }
        }
    }

    public boolean leer()
    {
        return this.werte.isEmpty();
    }

    /**
     * Restores each property to its "wert" default; every schema entry has a matching werte entry
     * because lade fills both together.
     */
    public void reset()
    {
        for (Map.Entry<String, Map<String, MapType>> bone : this.schema.entrySet())
        {
            for (Map.Entry<String, MapType> property : bone.getValue().entrySet())
            {
                this.setze(bone.getKey(), property.getKey(), property.getValue().getFloat("wert", 0F));
            }
        }
    }

    /** Schnelle Signatur aller Werte fuer den Berechnungs-Cache */
    public long eingabeSignatur()
    {
        // An order-dependent hash with multiplier 31, taken over schema order, which LinkedHashMap
        // keeps stable. Values enter as floatToIntBits, so 0.0 and -0.0 differ. Collisions are
        // possible, so equal signatures do not prove equal values.
        long hash = 17L;

        for (Map.Entry<String, Map<String, MapType>> bone : this.schema.entrySet())
        {
            hash = hash * 31L + bone.getKey().hashCode();

            for (String property : bone.getValue().keySet())
            {
                hash = hash * 31L + property.hashCode();
                hash = hash * 31L + Float.floatToIntBits(this.wertVon(bone.getKey(), property, 0F));
            }
        }

        return hash;
    }

    public List<String> knochen()
    {
        // A copy in load order; changing it does not affect this object.
        return new ArrayList<>(this.schema.keySet());
    }

    public Map<String, MapType> reglerVon(String bone)
    {
        // Returns the live description map, or an immutable empty map for an unknown bone.
        return this.schema.getOrDefault(bone, Map.of());
    }

    public boolean hat(String bone, String prop)
    {
        Map<String, Float> w = this.werte.get(bone);

        return w != null && w.containsKey(prop);
    }

    public String artVon(String bone, String prop)
    {
        MapType d = this.schema.getOrDefault(bone, Map.of()).get(prop);

        // The type defaults to "float" both for an unknown property and for a description without
        // "art".
        return d == null ? "float" : d.getString("art", "float");
    }

    public float wertVon(String bone, String prop, float ersatz)
    {
        Map<String, Float> w = this.werte.get(bone);
        Float v = w == null ? null : w.get(prop);

        return v == null ? ersatz : v;
    }

    /**
     * Returns false and stores nothing when the bone or property was not created by lade.
     */
    public boolean setze(String bone, String prop, float wert)
    {
        Map<String, Float> w = this.werte.get(bone);

        if (w != null && w.containsKey(prop))
        {
            w.put(prop, wert);

            return true;
        }

        return false;
    }
}
