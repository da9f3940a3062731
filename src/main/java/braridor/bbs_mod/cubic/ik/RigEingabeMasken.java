/*
 * Builds one bit mask per armature bone that records which channels are set from outside by
 * channel drivers. bauen numbers the rig's evaluation order, returns zero masks in rest pose, and
 * otherwise sets bits for a bone only if every one of its channel drivers is accepted by
 * treiberVorherSicher. Bits 0-2 mark position axes, bits 3-5 scale axes and bits 6-8 Euler
 * rotation axes; 0x200 is added whenever an Euler rotation channel is masked.
 */
package braridor.bbs_mod.cubic.ik;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import braridor.bbs_mod.bobj.BOBJArmature;
import braridor.bbs_mod.bobj.BOBJBone;
import braridor.bbs_mod.data.types.ListType;
import braridor.bbs_mod.data.types.MapType;

/**
 * Berechnet die Kanalmasken der Treiber: welche Knochen per BOBJ-Kanal von aussen
 * getrieben werden und welche Achsen folglich nicht von den Zielen ueberschrieben
 * werden duerfen.
 */
final class RigEingabeMasken
{
    private RigEingabeMasken()
    {}

    static int[] bauen(RigMechanik rig, BOBJArmature armature)
    {
        // Indexed by BOBJBone.index; the length follows the armature's ordered bone list.
        int[] masks = new int[armature.orderedBones.size()];
        Map<String, Integer> order = new HashMap<>();

        // Maps each bone name to its evaluation position for the before/after check; a duplicate
        // name keeps its last position.
        for (int i = 0; i < rig.reihenfolge().size(); i++)
        {
            order.put(rig.reihenfolge().get(i), i);
        }

        // In rest pose the zero-filled array of full length is returned, not the empty array used
        // below when no bit is set.
        if (rig.ruhelage)
        {
            return masks;
        }

        for (Map.Entry<String, List<MapType>> entry : rig.kanalTreiber.entrySet())
        {
            BOBJBone bone = armature.bones.get(entry.getKey());
            // Drivers for bones missing from the armature, or with an index outside the mask
            // array, are skipped.
            if (bone == null || bone.index < 0 || bone.index >= masks.length)
            {
                continue;
            }

            /* Nur Knochen maskieren, deren Treibervariablen ausschliesslich von
             * frueher ausgewerteten Knochen oder von Reglern gelesen werden. */
            if (entry.getValue().stream().anyMatch(kanal ->
                !RigEingabeMasken.treiberVorherSicher(rig, kanal, entry.getKey(), order)))
            {
                // One channel that fails the check leaves the whole bone unmasked, not just that
                // channel.
                continue;
            }

            for (MapType kanal : entry.getValue())
            {
                // The axis is clamped to 0..2, so an axis of 5 is treated as 2 and -1 as 0.
                int achse = Math.max(0, Math.min(2, kanal.getInt("achse", 0)));
                String art = kanal.getString("art");

                if ("kanal_skala".equals(art))
                {
                    // Example: scale on axis 1 sets 1 << 4 = 16.
                    masks[bone.index] |= 1 << (3 + achse);
                }
                else if ("kanal_ort".equals(art))
                {
                    masks[bone.index] |= 1 << achse;
                }
                else if ("QUATERNION".equals(kanal.getString("modus", "XYZ")))
                {
                    // Quaternion-Rotation wird nicht maskiert.
                }
                else
                {
                    // Shift binds tighter than |, so Euler rotation on axis 2 gives 256 | 512 =
                    // 768.
                    masks[bone.index] |= 1 << (6 + achse) | 0x200;
                }
            }
        }

        for (int m : masks)
        {
            if (m != 0)
            {
                return masks;
            }
        }

        // When no bone ended up with any bit set, an empty array is returned instead of the
        // zero-filled one.
        return new int[0];
    }

    /**
     * Prueft, ob alle Variablen des Treibers entweder Regler lesen oder Kanaele von
     * Knochen, die in der Auswertungsreihenfolge vor dem Zielknochen liegen.
     */
    private static boolean treiberVorherSicher(RigMechanik rig, MapType kanal, String ziel,
                                               Map<String, Integer> order)
    {
        MapType treiber = kanal.getMap("treiber");
        if (treiber == null || !treiber.has("typ"))
        {
            // A channel without a driver map, or whose driver has no typ, counts as safe.
            return true;
        }

        ListType vars = treiber.getList("vars");
        for (int i = 0; vars != null && i < vars.size(); i++)
        {
            MapType var = vars.getMap(i);
            // Any variable type other than SINGLE_PROP makes the driver unsafe; a missing typ
            // defaults to SINGLE_PROP.
            if (!"SINGLE_PROP".equals(var.getString("typ", "SINGLE_PROP")))
            {
                return false;
            }

            ListType targets = var.getList("ziele");
            // The first entry of ziele is the source; without targets, the variable map itself is
            // read.
            MapType target = targets != null && targets.size() != 0 ? targets.getMap(0) : var;
            String bone = target.getString("bone", "");
            String prop = target.getString("prop", "");
            if (!prop.isEmpty())
            {
                // A non-empty prop must be registered in rig.treiber.regler for this bone.
                if (!rig.treiber.regler.hat(bone, prop))
                {
                    return false;
                }
            }
            else
            {
                /* Die Quelle muss einen Kanal nennen und vor dem Ziel ausgewertet werden. */
                String quellKanal = target.getString("kanal", "");
                Integer quelle = order.get(bone);
                Integer ziel2 = order.get(ziel);
                // The driver fails if the source bone evaluates at or after the target, if either
                // bone is missing from the order, or if the channel name is empty; for example,
                // source 2 and target 5 pass, while 5 and 5 fail.
                if (quellKanal.isEmpty() || quelle == null || ziel2 == null || quelle >= ziel2)
                {
                    return false;
                }
            }
        }

        return true;
    }
}
