/*
 * Produces the IK joint settings for one tree with driver values applied. With no drivers at all,
 * the shared table is returned unchanged. Otherwise a copy of the map gets new Gelenk entries for
 * those bones of the tree that have both stored settings and drivers, built from cloned arrays so
 * the shared entries are left untouched.
 */
package braridor.bbs_mod.cubic.ik;

import java.util.HashMap;
import java.util.Map;

import braridor.bbs_mod.bobj.BOBJBone;
import braridor.bbs_mod.cubic.ik.blender.IKBOBJBruecke;
import braridor.bbs_mod.data.types.MapType;

/**
 * Wendet Treiber auf die IK-Gelenkeinstellungen an.
 */
final class RigIKGelenke
{
    private RigIKGelenke()
    {
    }

    /**
     * Gelenkeinstellungen dieses Baums; ohne Treiber wird die Ausgangstabelle
     * unkopiert zurueckgegeben.
     */
    static Map<String, IKBOBJBruecke.Gelenk> fuer(Map<String, IKBOBJBruecke.Gelenk> gelenke,
            Map<String, MapType> gelenkTreiber, IKBOBJBruecke.Baum baum, RigTreiber treiber)
    {
        if (gelenkTreiber.isEmpty())
        {
            return gelenke;
        }

        Map<String, IKBOBJBruecke.Gelenk> raus = new HashMap<>(gelenke);

        for (BOBJBone b : baum.pchan)
        {
            MapType t = gelenkTreiber.get(b.name);
            IKBOBJBruecke.Gelenk g = gelenke.get(b.name);

            if (t == null || g == null)
            {
                continue;
            }

            // The clones keep driver values out of the stored Gelenk arrays.
            boolean[] sperre = g.sperre().clone();
            boolean[] grenze = g.grenze().clone();
            double[] steif = g.steifigkeit().clone();
            double[] min = g.min().clone();
            double[] max = g.max().clone();
            double dehnung = g.dehnung();

            for (String feld : t.keys())
            {
                // NaN as the default marks a driver that yields no value; that field keeps its
                // stored setting.
                float v = treiber.wert(t.getMap(feld), Float.NaN);

                if (Float.isNaN(v))
                {
                    continue;
                }

                v = RigTreiber.klemme(feld, v);

                // The axis is taken from the last character: x is 0, y is 1, z is 2, and anything
                // else is -1. For example, ik_min_y writes min[1]. Field names that match no
                // branch are ignored.
                int achse = "xyz".indexOf(feld.charAt(feld.length() - 1));

                if ("ik_stretch".equals(feld))
                {
                    dehnung = v;
                }
                else if (achse >= 0 && feld.startsWith("ik_stiffness_"))
                {
                    steif[achse] = v;
                }
                else if (achse >= 0 && feld.startsWith("ik_min_"))
                {
                    min[achse] = v;
                }
                else if (achse >= 0 && feld.startsWith("ik_max_"))
                {
                    max[achse] = v;
                }
                else if (achse >= 0 && feld.startsWith("lock_ik_"))
                {
                    // Flags switch on above a threshold just below 0.5, so 0.5 turns the lock on
                    // and 0.4 leaves it off.
                    sperre[achse] = v > 0.49999994F;
                }
                else if (achse >= 0 && feld.startsWith("use_ik_limit_"))
                {
                    grenze[achse] = v > 0.49999994F;
                }
            }

            raus.put(b.name, new IKBOBJBruecke.Gelenk(sperre, steif, grenze, min, max, dehnung));
        }

        return raus;
    }
}
