/*
 * Reads IK constraints, per-bone joint settings and solve groups from data maps once in lesen, and
 * solves one group per call to loese. Constraints are keyed by tip bone name, and groups map a
 * trigger bone to the tips it solves. Without group data, each constraint tip triggers only
 * itself. loese builds trees per root through RigIKBaumbau in armature bone order, solves them by
 * ascending root index and returns every bone in the built trees.
 */
package braridor.bbs_mod.cubic.ik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import braridor.bbs_mod.bobj.BOBJArmature;
import braridor.bbs_mod.bobj.BOBJBone;
import braridor.bbs_mod.cubic.ik.blender.IKBOBJBruecke;
import braridor.bbs_mod.data.types.ListType;
import braridor.bbs_mod.data.types.MapType;

/**
 * Liest die IK-Constraints einer Mechanik. {@link #loese} baut daraus die
 * {@code IKBOBJBruecke}-Baeume einer Gruppe auf und loest sie.
 */
public final class RigIKKetten
{
    public record Zwang(String spitze, MapType daten) {}

    /**
     * Several IK constraints on one bone share a list, in data order.
     */
    private final Map<String, List<Zwang>> proSpitze = new HashMap<>();
    /**
     * Keyed by trigger bone name; hat and loese look bones up here.
     */
    private final Map<String, List<String>> gruppen = new HashMap<>();
    private final Map<String, IKBOBJBruecke.Gelenk> gelenke = new HashMap<>();
    /**
     * Holds only the joints that have a treiber map.
     */
    private final Map<String, MapType> gelenkTreiber = new HashMap<>();

    private RigIKKetten()
    {
    }

    public static RigIKKetten lesen(ListType mechanik, MapType ikGelenke, ListType ikGruppen)
    {
        RigIKKetten k = new RigIKKetten();

        for (int i = 0; mechanik != null && i < mechanik.size(); i++)
        {
            MapType c = mechanik.getMap(i);

            if (!"IK".equals(c.getString("typ")))
            {
                continue;
            }

            k.proSpitze.computeIfAbsent(c.getString("bone"), x -> new ArrayList<>())
                    .add(new Zwang(c.getString("bone"), c));
        }

        for (String name : ikGelenke == null ? List.<String>of() : ikGelenke.keys())
        {
            MapType g = ikGelenke.getMap(name);

            // Lists shorter than three leave the missing axes false or 0, and a missing stretch
            // value is 0.
            k.gelenke.put(name, new IKBOBJBruecke.Gelenk(bools(g.getList("lock")), doubles(g.getList("stiff")),
                    bools(g.getList("grenze")), doubles(g.getList("min")), doubles(g.getList("max")),
                    g.getFloat("stretch", 0.0F)));

            if (g.has("treiber"))
            {
                k.gelenkTreiber.put(name, g.getMap("treiber"));
            }
        }

        if (ikGruppen != null && ikGruppen.size() > 0)
        {
            for (int i = 0; i < ikGruppen.size(); i++)
            {
                MapType g = ikGruppen.getMap(i);
                List<String> tips = new ArrayList<>();
                ListType t = g.getList("tips");

                for (int j = 0; t != null && j < t.size(); j++)
                {
                    tips.add(t.getString(j));
                }

                // A later group with the same loese_bei replaces an earlier one.
                k.gruppen.put(g.getString("loese_bei"), tips);
            }
        }
        else
        {
            /* Ohne Gruppen hat jede Spitze ihren eigenen Ausloeser. */
            for (String spitze : k.proSpitze.keySet())
            {
                k.gruppen.put(spitze, List.of(spitze));
            }
        }

        return k;
    }

    private static boolean[] bools(ListType l)
    {
        boolean[] r = new boolean[3];

        for (int i = 0; l != null && i < 3 && i < l.size(); i++)
        {
            r[i] = l.getBool(i);
        }

        return r;
    }

    private static double[] doubles(ListType l)
    {
        double[] r = new double[3];

        for (int i = 0; l != null && i < 3 && i < l.size(); i++)
        {
            r[i] = l.getDouble(i);
        }

        return r;
    }

    /**
     * Tells whether the bone triggers a solve group, not whether it carries constraints.
     */
    public boolean hat(String bone)
    {
        return this.gruppen.containsKey(bone);
    }

    /** Poleziel einer aktiven Kette als Pose-Abhaengigkeit, sonst {@code null}. */
    public String polVon(String bone, RigTreiber treiber)
    {
        // Only the first active constraint is consulted; if it has no pole, null is returned
        // without checking later ones.
        for (Zwang z : this.proSpitze.getOrDefault(bone, List.of()))
        {
            MapType c = z.daten();

            if (treiber.abgeschaltet(c) || treiber.einfluss(c) == 0.0F)
            {
                continue;
            }

            String pol = c.getString("pol");

            return pol == null || pol.isEmpty() ? null : pol;
        }

        return null;
    }

    /** Loest die Gruppe der Ausloesespitze und gibt die betroffenen Knochen zurueck. */
    public List<BOBJBone> loese(BOBJArmature armature, String loeseBei, RigTreiber treiber, RigRahmen rahmen)
    {
        List<String> tips = this.gruppen.get(loeseBei);

        if (tips == null)
        {
            return List.of();
        }

        Set<String> spitzen = new HashSet<>(tips);
        Map<BOBJBone, List<IKBOBJBruecke.Baum>> proWurzel = new LinkedHashMap<>();
        Set<BOBJBone> kette = new HashSet<>();

        // Tips are visited in armature order, not in group order, and group names that match no
        // armature bone are never visited.
        for (BOBJBone tip : armature.orderedBones)
        {
            if (!spitzen.contains(tip.name))
            {
                continue;
            }

            RigIKBaumbau.initialisiere(armature, tip, this.proSpitze.get(tip.name), proWurzel, kette, treiber, rahmen);
        }

        List<BOBJBone> wurzeln = new ArrayList<>(proWurzel.keySet());

        // Roots are solved in ascending bone index.
        wurzeln.sort((a, b) -> a.index - b.index);

        List<BOBJBone> betroffen = new ArrayList<>();

        for (BOBJBone wurzel : wurzeln)
        {
            for (IKBOBJBruecke.Baum baum : proWurzel.get(wurzel))
            {
                // Bones are collected once each, including those from trees that do not act.
                for (BOBJBone b : baum.pchan)
                {
                    if (!betroffen.contains(b))
                    {
                        betroffen.add(b);
                    }
                }

                if (baum.wirkt())
                {
                    // Joint settings are recomputed for each tree so that drivers apply to that
                    // tree's bones.
                    IKBOBJBruecke.loese(rahmen, baum, RigIKGelenke.fuer(this.gelenke, this.gelenkTreiber, baum, treiber));
                }
            }
        }

        return betroffen;
    }
}
