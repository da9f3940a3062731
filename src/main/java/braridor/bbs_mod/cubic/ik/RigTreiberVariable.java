/*
 * Computes the value of one driver variable from its description map. wert obtains a Beschreibung
 * from the driver and dispatches on its type: transform channels and rotation or location
 * differences go to RigTreiberLage, CONTEXT_PROP is counted and yields 0, and anything else is
 * read as a single property. A single property reads a controller value when prop is set,
 * otherwise a channel of the bone's local transform or a bbone scalar named in the path. Lookups
 * that cannot be resolved are counted through zaehle and return 0. kanalMatrix separately builds a
 * bone's local channel matrix.
 */
package braridor.bbs_mod.cubic.ik;

import braridor.bbs_mod.bobj.BOBJBBone;
import braridor.bbs_mod.bobj.BOBJBone;
import braridor.bbs_mod.data.types.ListType;
import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.utils.pose.Transform;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

final class RigTreiberVariable
{
    private RigTreiberVariable()
    {}

    static float wert(RigTreiber t, MapType v)
    {
        Beschreibung daten = t.variable(v);
        String typ = daten.typ;
        MapType z0 = daten.z0;
        MapType z1 = daten.z1;
        // A null type falls back to SINGLE_PROP, and any unknown type reaches the same branch
        // through default.
        switch (typ != null ? typ : "SINGLE_PROP")
        {
            case "TRANSFORMS":
                return RigTreiberLage.transformKanal(t, z0);
            case "ROTATION_DIFF":
                return RigTreiberLage.drehDifferenz(t, z0, z1);
            case "LOC_DIFF":
                return RigTreiberLage.ortDifferenz(t, z0, z1);
            case "CONTEXT_PROP":

                /* Nicht unterstuetzt: wird gezaehlt und liefert 0. */
                t.zaehle("CONTEXT_PROP:" + daten.pfad);

                return 0F;
            case "SINGLE_PROP":
            default:
                return eigenschaft(t, daten);
        }
    }

    /**
     * Parsed form of a variable map: the first two entries of "ziele" become z0 and z1, and bone,
     * prop, kanal, pfad and kanal_achse are read from z0.
     */
    static final class Beschreibung
    {
        final String typ;
        final MapType z0;
        final MapType z1;
        final String bone;
        final String prop;
        final String kanal;
        final String pfad;
        /* bbone_*[index] aus dem Pfad, fuer die BBone-Werte. */
        final String bboneFeld;
        final int kanalAchse;

        Beschreibung(MapType v)
        {
            this.typ = v.getString("typ", "SINGLE_PROP");

            ListType ziele = v.getList("ziele");

            /* Sind Ziele angegeben, gelten sie; sonst dient die Variable selbst als Ziel. */
            this.z0 = ziele != null && ziele.size() > 0 ? ziele.getMap(0) : v;
            // With fewer than two targets z1 stays null and is passed as such to the difference
            // helpers.
            this.z1 = ziele != null && ziele.size() > 1 ? ziele.getMap(1) : null;
            this.bone = z0.getString("bone");
            this.prop = z0.getString("prop");
            this.kanal = z0.getString("kanal");
            this.pfad = z0.getString("pfad", "");

            int bb = pfad == null ? -1 : pfad.indexOf(".bbone_");

            // bboneFeld keeps everything after the dot, including an index; e.g. a path ending in
            // ".bbone_scalein[1]" gives "bbone_scalein[1]".
            this.bboneFeld = bb < 0 ? null : pfad.substring(bb + 1);
            this.kanalAchse = z0.getInt("kanal_achse", 0);
        }
    }

    /**
     * Resolution order: a controller property when prop is non-empty, then a bone channel when
     * kanal is set, then a bbone field; each failed step counts a key and returns 0.
     */
    private static float eigenschaft(RigTreiber t, Beschreibung daten)
    {
        String bone = daten.bone;
        String prop = daten.prop;
        String kanal = daten.kanal;
        String pfad = daten.pfad;

        /* Regler: Eigenschaft eines Reglerknochens. */
        if (prop != null && !prop.isEmpty())
        {
            if (bone == null || bone.isEmpty())
            {
                t.zaehle("SINGLE_PROP:" + pfad);

                return 0F;
            }

            // Checking hat before wertVon means a missing controller property is counted under
            // "regler:bone.prop" instead of silently taking the default.
            if (!t.regler.hat(bone, prop))
            {
                t.zaehle("regler:" + bone + "." + prop);

                return 0F;
            }

            return t.regler.wertVon(bone, prop, 0F);
        }

        /* Bone-Kanal. */
        BOBJBone b = t.bone(bone);

        if (b == null)
        {
            t.zaehle("SINGLE_PROP:" + pfad);

            return 0F;
        }

        if (kanal != null && !kanal.isEmpty())
        {
            return kanalwert(b, kanal, daten.kanalAchse);
        }

        if (daten.bboneFeld != null)
        {
            return bboneWert(b, daten.bboneFeld);
        }

        t.zaehle("SINGLE_PROP:" + pfad);

        return 0F;
    }

    /**
     * The axis is clamped to 0..2 for vector channels and to 0..3 for quaternions, where 0 is w,
     * then x, y, z; e.g. achse 5 on rotation_quaternion reads z. An unknown channel name reads the
     * Euler rotation.
     */
    static float kanalwert(BOBJBone b, String kanal, int achse)
    {
        int i = Math.max(0, Math.min(2, achse));

        switch (kanal)
        {
            case "location":
                return b.transform.translate.get(i);
            case "scale":
                return b.transform.scale.get(i);
            case "rotation_quaternion":
            {
                // A bone not in quaternion mode reads the identity quaternion, so w gives 1 and x,
                // y, z give 0.
                Quaternionf q = b.transform.rotationMode == Transform.RotationMode.QUATERNION
                    ? b.transform.quat : new Quaternionf();
                int w = Math.max(0, Math.min(3, achse));

                return w == 0 ? q.w : w == 1 ? q.x : w == 2 ? q.y : q.z;
            }
            case "rotation_euler":
            default:
                return b.transform.rotate.get(i);
        }
    }

    /**
     * bbone_*-Skalare aus dem BBone-Zustand des Bones; ein optionaler Index in
     * eckigen Klammern waehlt die Komponente der Skalierung.
     */
    static float bboneWert(BOBJBone b, String feld)
    {
        BOBJBBone d = b.bbone;

        if (d == null)
        {
            return 0F;
        }

        int klammer = feld.indexOf('[');
        int index = 0;

        // The text between '[' and ']' is the index; a missing ']' or a non-number throws inside
        // the try and leaves the index at 0. The suffix is then cut off so the switch sees the
        // bare name.
        if (klammer >= 0)
        {
            try
            {
                index = Integer.parseInt(feld.substring(klammer + 1, feld.indexOf(']')));
            }
            catch (RuntimeException ignoriert)
            {}

            feld = feld.substring(0, klammer);
        }

        // Clamped so an index like 7 in "bbone_scaleout[7]" reads poseSkalaOut[2].
        index = Math.max(0, Math.min(2, index));

        float f;
        // Ease, roll and curve fields ignore the index; unknown names yield 0.
        switch (feld)
        {
            case "bbone_easein": f = d.poseEase[0]; break;
            case "bbone_easeout": f = d.poseEase[1]; break;
            case "bbone_rollin": f = d.poseRoll[0]; break;
            case "bbone_rollout": f = d.poseRoll[1]; break;
            case "bbone_curveinx": f = d.poseKurveIn[0]; break;
            case "bbone_curveinz": f = d.poseKurveIn[1]; break;
            case "bbone_curveoutx": f = d.poseKurveOut[0]; break;
            case "bbone_curveoutz": f = d.poseKurveOut[1]; break;
            case "bbone_scalein": f = d.poseSkalaIn[index]; break;
            case "bbone_scaleout": f = d.poseSkalaOut[index]; break;
            default: f = 0F;
        }

        return f;
    }

    /**
     * Kanal-Matrix `loc · R(eval) · scale`; bei verbundenen Bones ohne Verschiebung.
     */
    static float[] kanalMatrix(BOBJBone b)
    {
        // Applies translate, then rotate, then scale, so points are scaled first, then rotated,
        // then moved; connected bones skip the translation. JOML's get fills the array column by
        // column.
        Matrix4f m = new Matrix4f();

        if (!b.verbunden)
        {
            m.translate(b.transform.translate);
        }

        m.rotate(b.evaluatedRotation());
        m.scale(b.transform.scale);

        return m.get(new float[16]);
    }
}
