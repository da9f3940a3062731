/*
 * Turns the IK constraints of one tip bone into solve trees, grouped under their chain root bone.
 * For each usable constraint it walks up the parent chain from the tip, or from the tip's parent
 * when use_tail is off. It then either starts a new tree or merges the chain into an existing tree
 * under the same root, and appends a target carrying the target and pole matrices. The kette set
 * and the proWurzel map are shared across calls for all tips of a group, so earlier tips affect
 * how later ones merge. The loop returns after the first constraint that has nonzero influence and
 * is not switched off.
 */
package braridor.bbs_mod.cubic.ik;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import braridor.bbs_mod.bobj.BOBJArmature;
import braridor.bbs_mod.bobj.BOBJBone;
import braridor.bbs_mod.cubic.ik.blender.IKBOBJBruecke;
import braridor.bbs_mod.data.types.MapType;

/**
 * Baut aus den IK-Zwangsbedingungen die Loesungsbaeume auf.
 */
final class RigIKBaumbau
{
    private RigIKBaumbau()
    {
    }

    /**
     * Legt die IK-Ketten zu einer Spitze an: Schwanz-Offset, maximale
     * Kettenlaenge, fehlende Ahnen in der Traversierung. Mehrere Ziele teilen
     * einen gemeinsamen Solve-Baum, solange sich ihre IK-Ketten ueberschneiden.
     */
    static void initialisiere(BOBJArmature arm, BOBJBone tip0, List<RigIKKetten.Zwang> cons,
            Map<BOBJBone, List<IKBOBJBruecke.Baum>> proWurzel, Set<BOBJBone> kette,
            RigTreiber treiber, RigRahmen rahmen)
    {
        // A tip without IK constraints builds nothing.
        if (cons == null)
        {
            return;
        }

        // pchanTip starts at tip0 for every constraint, and a constraint with use_tail off moves it
        // one bone toward the root.
        BOBJBone pchanTip = tip0;

        for (RigIKKetten.Zwang con : cons)
        {
            MapType c = con.daten();
            String ziel = c.getString("ziel", "");

            // A missing or unknown target bone, or the ungueltig flag, skips the constraint
            // without adding any chain bones.
            if (ziel == null || ziel.isEmpty() || arm.bones.get(ziel) == null || c.getBool("ungueltig", false))
            {
                continue;
            }

            // Runs before the driven reads of einfluss, feld and the target below, which all
            // concern this constraint.
            treiber.felderSetzen(c);
            pchanTip = tip0;

            if (!RigZwangBasis.flag(c, "use_tail", null, true) && pchanTip.parentBone != null)
            {
                pchanTip = pchanTip.parentBone;
            }

            // The kette value takes precedence over chain_count. A value of 0 never equals
            // segcount, so the walk then runs up to the armature root or 256 bones. Example: 2
            // collects the tip and its parent.
            int rootbone = Math.round(c.getFloat("kette", RigZwangBasis.zahl(c, "chain_count", null, 0)));
            List<BOBJBone> chanlist = new ArrayList<>();
            BOBJBone root = null;
            int segcount = 0;
            /* Die Kette endet nach rootbone Gliedern oder spaetestens nach 256. */
            BOBJBone cur = pchanTip;

            while (cur != null)
            {
                root = cur;
                kette.add(cur);
                chanlist.add(cur);
                segcount++;

                if (segcount == rootbone || segcount > 255)
                {
                    break;
                }

                cur = cur.parentBone;
            }

            if (segcount == 0)
            {
                continue;
            }

            List<IKBOBJBruecke.Baum> baeume = proWurzel.computeIfAbsent(root, x -> new ArrayList<>());
            IKBOBJBruecke.Baum tree = null;

            // A tree is reused as soon as one of its targets' tip bones is not in kette; the tips
            // found in kette while searching are removed from it.
            for (IKBOBJBruecke.Baum kandidat : baeume)
            {
                boolean gefunden = false;

                for (IKBOBJBruecke.Ziel z : kandidat.ziele)
                {
                    cur = kandidat.pchan.get(z.tip());

                    if (!kette.contains(cur))
                    {
                        gefunden = true;
                        break;
                    }

                    kette.remove(cur);
                }

                if (gefunden)
                {
                    tree = kandidat;
                    break;
                }
            }

            // The new tip is taken out of kette after the search so that later tips do not match
            // on it.
            kette.remove(pchanTip);

            float einfluss = treiber.einfluss(c);
            boolean aus = treiber.abgeschaltet(c);
            int iterations = Math.round(treiber.feld(c, "iterations", 500.0F));
            boolean stretch = c.getBool("dehnen", RigZwangBasis.flag(c, "use_stretch", null, false));
            int tipIndex;

            // A new tree stores the chain root-first, with each bone's parent being the previous
            // entry. Example: a chain tip, p, root gives pchan [root, p, tip], parent [-1, 0, 1]
            // and tipIndex 2.
            if (tree == null)
            {
                tree = new IKBOBJBruecke.Baum();
                tree.iterations = iterations;
                tree.stretch = stretch;

                for (int a = 0; a < segcount; a++)
                {
                    tree.pchan.add(chanlist.get(segcount - a - 1));
                    tree.parent.add(a - 1);
                }

                tipIndex = segcount - 1;
                baeume.add(tree);
            }
            else
            {
                // The merged tree keeps the larger iteration count. Its stretch stays on only if
                // it was already on and this constraint has stretch off. The tree is then moved to
                // the end of its root's list.
                tree.iterations = Math.max(iterations, tree.iterations);
                tree.stretch = tree.stretch && !stretch;
                tipIndex = verschmelze(tree, chanlist, segcount);
                baeume.remove(tree);
                baeume.add(tree);
            }

            tree.ziele.add(ziel(arm, c, tipIndex, treiber, rahmen, einfluss, aus));

            // Inactive constraints still add a target but let the loop go on to the next one.
            if (einfluss == 0.0F || aus)
            {
                /* Nur eine wirksame Zwangsbedingung beendet die Suche. */
                continue;
            }

            return;
        }
    }

    /**
     * Counts how many root-side chain bones (a) already appear in order in tree.pchan, appends the
     * rest root-first, and returns the new tip's index. Example: pchan [R, A, B] and chain R, A, C
     * give a=2, size=1; C is appended at index 3, which is returned.
     */
    private static int verschmelze(IKBOBJBruecke.Baum tree, List<BOBJBone> chanlist, int segcount)
    {
        int tot = tree.pchan.size();
        int size = Math.min(segcount, tot);
        int a = 0;
        int t = 0;

        while (a < size && t < tot)
        {
            while (t < tot && tree.pchan.get(t) != chanlist.get(segcount - a - 1))
            {
                t++;
            }

            if (t >= tot)
            {
                break;
            }

            while (a < size && t < tot && tree.pchan.get(t) == chanlist.get(segcount - a - 1))
            {
                a++;
                t++;
            }
        }

        size = segcount - a;
        int tipIndex = tot + size - 1;

        if (size > 0)
        {
            // chanlist is tip-first, so index size-1 is the first bone not yet in the tree. Its
            // parent is looked up starting from a-1, falling back to a-1 when not found; in the
            // example, C's parent A sits at index 1.
            int parent = Math.max(a - 1, 0);

            while (parent < tot && tree.pchan.get(parent) != chanlist.get(size - 1).parentBone)
            {
                parent++;
            }

            if (parent == tot)
            {
                parent = a - 1;
            }

            for (int i = 0; i < size; i++)
            {
                tree.pchan.add(chanlist.get(size - i - 1));
                tree.parent.add(tot + i - 1);
            }

            // The appended bones each point to the entry before them; this overrides the first
            // one, which would otherwise point at tot-1, with the parent found above.
            tree.parent.set(tot, parent);
        }

        return tipIndex;
    }

    /**
     * Builds one target from the constraint. The pole matrix exists only when a pole bone name or
     * the pol_objekt flag is given, and pb is null in the flag-only case. The pole angle comes
     * from the clamped treiber_pol_winkel driver map if present, otherwise from the driven
     * pole_angle field with pol_winkel as the default.
     */
    private static IKBOBJBruecke.Ziel ziel(BOBJArmature arm, MapType c, int tip, RigTreiber t,
            RigRahmen rahmen, float einfluss, boolean aus)
    {
        float[] eigenRaum = RigZiel.eigenRaum(rahmen, arm, c);
        String raum = c.getString("raum_z", "WORLD");
        float kopfSchwanz = RigZwangBasis.zahl(c, "head_tail", "kopf_schwanz", 0.0F);
        boolean bbone = RigZwangBasis.flag(c, "use_bbone_shape", null, false);
        BOBJBone zb = arm.bones.get(c.getString("ziel", ""));
        float[] zielWelt = RigZiel.zielMatrix(
                rahmen, zb, null, eigenRaum, raum, kopfSchwanz, bbone, false
        );
        float[] polWelt = null;
        String pol = c.getString("pol", "");

        if (pol != null && !pol.isEmpty() || c.getBool("pol_objekt", false))
        {
            BOBJBone pb = pol != null && !pol.isEmpty() ? arm.bones.get(pol) : null;

            polWelt = RigZiel.zielMatrix(
                    rahmen, pb, null, eigenRaum, raum, kopfSchwanz, bbone, false
            );
        }

        boolean position = RigZwangBasis.flag(c, "use_location", null, true);
        boolean rotation = c.getBool("spitzen_rotation", RigZwangBasis.flag(c, "use_rotation", null, false));
        float gewicht = t.feld(c, "weight", 1.0F);
        float orient = t.feld(c, "orient_weight", 1.0F);
        double polWinkel = c.has("treiber_pol_winkel")
            ? RigTreiber.klemme("pole_angle", t.wert(c.getMap("treiber_pol_winkel"), c.getFloat("pol_winkel", 0.0F)))
            : t.feld(c, "pole_angle", c.getFloat("pol_winkel", 0.0F));

        return new IKBOBJBruecke.Ziel(
                tip, zielWelt, polWelt, einfluss, aus, position, rotation, gewicht, orient, polWinkel
        );
    }
}
