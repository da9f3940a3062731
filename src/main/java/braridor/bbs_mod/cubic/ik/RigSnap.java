package braridor.bbs_mod.cubic.ik;

import java.util.ArrayList;
import java.util.List;

import braridor.bbs_mod.bobj.BOBJArmature;
import braridor.bbs_mod.bobj.BOBJBone;
import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.utils.pose.Pose;
import braridor.bbs_mod.utils.pose.PoseTransform;
import braridor.bbs_mod.utils.pose.Transform;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * IK⇄FK schalten: eine Seite eines Paars übernimmt die Weltlage der anderen.
 *
 * Die Paare ergeben sich aus den Constraints selbst: ein vom Schalter getriebener `COPY_TRANSFORMS`-Constraint
 * liefert die IK-Seite, der `COPY_TRANSFORMS`-Constraint mit der Nummer davor die FK-Seite.
 */
public final class RigSnap
{
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private RigSnap()
    {}


    /** FK folgt IK: die FK-Seite wird auf die Weltlage der IK-Seite gesetzt. Gibt die Zahl der gesetzten Knochen zurück. */
    public static int fkAnIk(BOBJArmature armature, RigMechanik mechanik, Pose pose, String schalter, String prop)
    {
        return fkAnIk(armature, mechanik, pose, schalter, prop, null);
    }

    /**
     * `neuAuswerten` wird nach jeder gesetzten Station aufgerufen; fehlt es, wertet die Armatur ihre Zwänge
     * selbst neu aus.
     */
    public static int fkAnIk(BOBJArmature armature, RigMechanik mechanik, Pose pose, String schalter, String prop, Runnable neuAuswerten)
    {
        return schnappe(armature, mechanik, pose, schalter, prop, true, neuAuswerten);
    }

    /** IK folgt FK: die IK-Seite wird auf die Weltlage der FK-Seite gesetzt. */
    public static int ikAnFk(BOBJArmature armature, RigMechanik mechanik, Pose pose, String schalter, String prop)
    {
        return ikAnFk(armature, mechanik, pose, schalter, prop, null);
    }

    public static int ikAnFk(BOBJArmature armature, RigMechanik mechanik, Pose pose, String schalter, String prop, Runnable neuAuswerten)
    {
        return schnappe(armature, mechanik, pose, schalter, prop, false, neuAuswerten);
    }

    /** Paare, die der Schalter steuert: `[fkKnochen, ikKnochen]`. */
    public static List<String[]> paare(RigMechanik mechanik, String schalter, String prop)
    {
        List<String[]> paare = new ArrayList<>();

        // Pairs follow the order of `reihenfolge()`, so "second pair" elsewhere means the second
        // match in this order.
        for (String bone : mechanik.reihenfolge())
        {
            List<MapType> liste = mechanik.constraintsVon(bone);

            for (MapType c : liste)
            {
                // Only `COPY_TRANSFORMS` constraints whose driver reads exactly this switch bone
                // and property give an IK side.
                if (!"COPY_TRANSFORMS".equals(c.getString("typ")) || !treibtVon(c.getMap("treiber"), schalter, prop))
                {
                    continue;
                }

                /* Das passende FK ist der COPY_TRANSFORMS-Constraint mit der Nummer davor. */
                int nr = c.getInt("nr", -1);
                // A missing `nr` reads as -1, so the FK side is then searched at -2.
                String fk = null;

                for (MapType v : liste)
                {
                    // If several constraints carry the matching number, the last one in the list
                    // wins.
                    if (v.getInt("nr", -1) == nr - 1 && "COPY_TRANSFORMS".equals(v.getString("typ")))
                    {
                        fk = v.getString("ziel");
                    }
                }

                // A pair is dropped when either side has no target, so the result may hold fewer
                // pairs than matching constraints.
                if (fk != null && c.getString("ziel") != null)
                {
                    paare.add(new String[] {fk, c.getString("ziel")});
                }
            }
        }

        return paare;
    }

    /**
     * Knochen, die das Schalten schreibt, jeweils über `schreibbar` aufgelöst. Beim Schalten auf IK kommt
     * der Pol des zweiten Paars dazu.
     */
    public static List<String> geschrieben(RigMechanik mechanik, String schalter, String prop, boolean nachFk)
    {
        List<String[]> paare = paare(mechanik, schalter, prop);
        List<String> raus = new ArrayList<>();

        for (String[] p : paare)
        {
            // Duplicates coming from different pairs are kept; only the pole is checked against
            // the list.
            raus.add(schreibbar(mechanik, p[nachFk ? 0 : 1]));
        }

        if (!nachFk && paare.size() >= 2)
        {
            // The pole is taken from the IK bone of the second pair and is only added when
            // switching to IK.
            String pol = mechanik.polVon(paare.get(1)[1]);

            if (pol != null && !raus.contains(pol))
            {
                raus.add(pol);
            }
        }

        return raus;
    }

    /**
     * Schalterwert, bei dem die FK-Seite gilt - oder NaN, wenn der Schalter kein Paar treibt.
     *
     * Der Treiber wird dafür mit dem Regler auf `max` ausgewertet; der Regler wird danach zurückgesetzt.
     */
    public static float fkWert(RigMechanik mechanik, String schalter, String prop, float min, float max)
    {
        for (String bone : mechanik.reihenfolge())
        {
            for (MapType c : mechanik.constraintsVon(bone))
            {
                if (!"COPY_TRANSFORMS".equals(c.getString("typ")) || !treibtVon(c.getMap("treiber"), schalter, prop))
                {
                    continue;
                }

                // The current slider value is saved, with `min` as fallback, and restored after
                // the probe.
                float alt = mechanik.treiber.regler.wertVon(schalter, prop, min);

                mechanik.treiber.regler.setze(schalter, prop, max);

                // The driver fallback is 1, so a driver that cannot be evaluated counts as IK
                // being on at `max`.
                float beiMax = mechanik.treiber.wert(c.getMap("treiber"), 1F);

                mechanik.treiber.regler.setze(schalter, prop, alt);

                // Only the first matching constraint decides. For example, a driver that yields
                // influence 0.2 at `max` gives FK at `max`; one that yields 1 gives FK at `min`.
                return beiMax < 0.5F ? max : min;
            }
        }

        return Float.NaN;
    }

    /**
     * True when any driver variable names both this bone and this property; a null driver never
     * matches.
     */
    private static boolean treibtVon(MapType treiber, String bone, String prop)
    {
        if (treiber == null)
        {
            return false;
        }

        for (int i = 0; i < treiber.getList("vars").size(); i++)
        {
            MapType v = treiber.getList("vars").getMap(i);

            if (bone.equals(v.getString("bone")) && prop.equals(v.getString("prop")))
            {
                return true;
            }
        }

        return false;
    }

    private static int schnappe(BOBJArmature armature, RigMechanik mechanik, Pose pose, String schalter, String prop, boolean fkFolgtIk, Runnable neuAuswerten)
    {
        List<String[]> paare = paare(mechanik, schalter, prop);
        int gezaehlt = 0;

        /* Erst alle Ziele lesen, dann schreiben: jedes Schreiben wertet die Armatur neu aus. */
        Matrix4f[] ziele = new Matrix4f[paare.size()];

        for (int i = 0; i < paare.size(); i++)
        {
            // The side that is read is the opposite of the side that is written: FK-follows-IK
            // reads index 1 and writes index 0.
            BOBJBone quelle = armature.bones.get(paare.get(i)[fkFolgtIk ? 1 : 0]);

            // A missing source bone leaves a null target, and that pair is skipped when writing.
            ziele[i] = quelle == null ? null : new Matrix4f(quelle.mat);
        }

        for (int i = 0; i < paare.size(); i++)
        {
            // The written bone goes through `schreibbar`, so a bone that fully copies another
            // writes that other bone instead.
            String name = schreibbar(mechanik, paare.get(i)[fkFolgtIk ? 0 : 1]);
            BOBJBone ziel = armature.bones.get(name);

            // A bone counts only when it exists, has a target and `setzeWeltlage` succeeds.
            // Re-evaluation runs even for skipped pairs.
            if (ziel != null && ziele[i] != null && setzeWeltlage(ziel, name, ziele[i], pose))
            {
                gezaehlt++;
            }

            /* Nach jeder Station neu auswerten, damit die nächste die aktualisierte Lage sieht. */
            if (neuAuswerten != null)
            {
                neuAuswerten.run();
            }
            else
            {
                armature.zwang.auswerten(armature);
            }
        }

        /* Beim Schalten auf IK die Kette zusätzlich über RigSchwenk nachführen. */
        if (!fkFolgtIk && paare.size() >= 2 && neuAuswerten != null && ziele[0] != null && ziele[1] != null)
        {
            // This runs only when a callback is given and the first two targets exist. The targets
            // are the world poses captured before any write.
            RigSchwenk.schwenke(armature, mechanik, pose, schreibbar(mechanik, paare.get(0)[1]), paare.get(0)[1], paare.get(1)[1], ziele[0], ziele[1], neuAuswerten);
        }

        return gezaehlt;
    }

    /**
     * Der Knochen, dessen Transform der Schalter überschreiben kann: folgt ein Knochen voll per
     * `COPY_LOCATION` oder `COPY_TRANSFORMS` einem anderen, wird (höchstens vier Schritte weit) dessen Ziel genommen.
     */
    public static String schreibbar(RigMechanik mechanik, String bone)
    {
        // Follows full copies for at most four hops. For example, if A fully copies B and B fully
        // copies C, the result is C. A cycle stops after four hops on whatever bone was reached.
        String aktuell = bone;

        for (int hop = 0; hop < 4; hop++)
        {
            String quelle = null;

            /* Der letzte passende Constraint gewinnt. */
            for (MapType c : mechanik.constraintsVon(aktuell))
            {
                String typ = c.getString("typ");

                // Influence must be above 0.999 and the target non-empty; partial copies do not
                // redirect.
                if (("COPY_LOCATION".equals(typ) || "COPY_TRANSFORMS".equals(typ)) && c.getFloat("einfluss", 1F) > 0.999F && c.getString("ziel") != null && !c.getString("ziel").isEmpty())
                {
                    quelle = c.getString("ziel");
                }
            }

            // A constraint that targets its own bone also ends the search.
            if (quelle == null || quelle.equals(aktuell))
            {
                return aktuell;
            }

            aktuell = quelle;
        }

        // After four hops the current bone is returned even if it still follows another.
        return aktuell;
    }

    /** Setzt Ort und Drehung in der Pose so, dass der Knochen die Weltmatrix `zielWelt` trifft. */
    private static boolean setzeWeltlage(BOBJBone bone, String name, Matrix4f zielWelt, Pose pose)
    {
        return setze(bone, name, zielWelt, zielWelt.getTranslation(new Vector3f()), pose);
    }

    /** Setzt nur den Ort in der Pose so, dass der Knochen bei `zielOrt` in Weltkoordinaten liegt. */
    static boolean setzeWeltOrt(BOBJBone bone, String name, Vector3f zielOrt, Pose pose)
    {
        return setze(bone, name, null, zielOrt, pose);
    }

    /**
     * The translation-to-world map is measured by probing unit offsets on each axis, then
     * inverted. For example, if unit X moves the bone 2 world units along X and the target is 4
     * units away along X, the translate X becomes 2.
     */
    private static boolean setze(BOBJBone bone, String name, Matrix4f zielWelt, Vector3f zielOrt, Pose pose)
    {
        // Without a pose nothing is written and nothing is counted.
        if (pose == null)
        {
            return false;
        }

        // Every field touched below is saved here and restored in `finally`, also on the early
        // `false` returns.
        Vector3f altT = new Vector3f(bone.transform.translate);
        Transform.RotationMode altM = bone.transform.rotationMode;
        Quaternionf altQ = new Quaternionf(bone.transform.quat);
        Vector3f altR = new Vector3f(bone.transform.rotate);
        Matrix4f altMat = new Matrix4f(bone.mat);
        Matrix4f altOrigin = new Matrix4f(bone.originMat);
        Matrix3f ortSpalten = new Matrix3f();

        try
        {
            /* Ort (und bei Weltlage die Drehung) nullen, dann die Wirkung der drei Achsversätze messen. */
            bone.transform.translate.set(0F, 0F, 0F);

            if (zielWelt != null)
            {
                // The rotation is zeroed only for a full world pose. `setzeWeltOrt` keeps the
                // current rotation in the base, so the location is solved under it.
                bone.transform.rotationMode = Transform.RotationMode.QUATERNION;
                bone.transform.quat.identity();
            }

            Matrix4f basis = bone.computeMatrix(new Matrix4f());
            Vector3f ursprung = basis.getTranslation(new Vector3f());

            for (int achse = 0; achse < 3; achse++)
            {
                bone.transform.translate.set(achse == 0 ? 1F : 0F, achse == 1 ? 1F : 0F, achse == 2 ? 1F : 0F);

                Vector3f t = bone.computeMatrix(new Matrix4f()).getTranslation(new Vector3f());

                ortSpalten.setColumn(achse, t.sub(ursprung));
            }

            // If the axes are degenerate, for example through zero scale, the offsets cannot be
            // inverted and the pose stays unchanged.
            if (Math.abs(ortSpalten.determinant()) < 1e-9F)
            {
                return false;
            }

            Vector3f loc = new Matrix3f(ortSpalten).invert().transform(new Vector3f(zielOrt).sub(ursprung));
            PoseTransform pt = pose.get(name);

            pt.translate.set(loc);

            if (zielWelt != null)
            {
                /* Über die Basis (Translation 0), damit genau der Drehanteil der Matrix daraus wird. */
                Quaternionf dreh = new Matrix3f(basis.get3x3(new Matrix3f())).invert().mul(zielWelt.get3x3(new Matrix3f())).getNormalizedRotation(new Quaternionf());

                // The rotation is the base's inverse 3x3 times the target's 3x3.
                // `getNormalizedRotation` removes scale before the quaternion is stored.
                pt.rotationMode = Transform.RotationMode.QUATERNION;
                pt.quat.set(dreh);
            }

            return true;
        }
        finally
        {
            /* Knochen zurücksetzen; geschrieben wird nur in die Pose. */
            bone.transform.translate.set(altT);
            bone.transform.rotationMode = altM;
            bone.transform.quat.set(altQ);
            bone.transform.rotate.set(altR);
            bone.mat.set(altMat);
            bone.originMat.set(altOrigin);
        }
    }
}
