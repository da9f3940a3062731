/*
 * Computes driver variable inputs from bone and object matrices. transformKanal picks a 16-float
 * matrix in the requested space and reads a location, scale or rotation channel from it;
 * drehDifferenz gives the angle between two pose rotations, and ortDifferenz the distance between
 * two locations. Bones are looked up through RigTreiber.bone and matrices through its frame. A
 * missing target or bone is tallied in the driver's unbekannt map and the value becomes 0.
 */
package braridor.bbs_mod.cubic.ik;

import braridor.bbs_mod.bobj.BOBJBone;
import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.utils.pose.Transform;

/**
 * `TRANSFORMS`-Kanäle sowie Dreh- und Ortsdifferenzen für Treibervariablen.
 */
final class RigTreiberLage
{
    private RigTreiberLage()
    {}

    static float transformKanal(RigTreiber t, MapType z)
    {
        BOBJBone b = t.bone(z.getString("bone"));

        if (b == null)
        {
            t.zaehle("TRANSFORMS-ohne-knochen:" + z.getString("bone"));

            return 0F;
        }

        // Any space other than LOCAL_SPACE or TRANSFORM_SPACE, including unknown names, reads the
        // world matrix.
        String raum = z.getString("raum", "WORLD_SPACE");
        float[] mat;

        if ("LOCAL_SPACE".equals(raum))
        {
            mat = RigRaum.poseZuKnochen(t.rahmen(), b, t.rahmen().poseMat(b));
        }
        else if ("TRANSFORM_SPACE".equals(raum))
        {
            mat = RigTreiberVariable.kanalMatrix(b);
        }
        else
        {
            mat = t.rahmen().weltMat(b);
        }

        String wandler = z.getString("wandler", "LOC_X");

        switch (wandler == null ? "LOC_X" : wandler)
        {
            // Indices 12 to 14 of the matrix hold the translation.
            case "LOC_X" -> { return mat[12]; }
            case "LOC_Y" -> { return mat[13]; }
            case "LOC_Z" -> { return mat[14]; }
            case "SCALE_X" -> { return RigVektor.laenge(RigMathe.spalte(mat, 0)); }
            case "SCALE_Y" -> { return RigVektor.laenge(RigMathe.spalte(mat, 1)); }
            case "SCALE_Z" -> { return RigVektor.laenge(RigMathe.spalte(mat, 2)); }
            // Cube root of the volume, so a volume of 8 gives an average scale of 2.
            case "SCALE_AVG" -> { return (float) Math.cbrt(RigMathe.volumen(mat)); }
            // The channel index comes from the last letter: for ROT_Y, 'Y' minus 'X' plus 1 gives
            // 2.
            case "ROT_W", "ROT_X", "ROT_Y", "ROT_Z" ->
            {
                /* Kanal 0 ist W, 1 bis 3 sind X, Y und Z. */
                int kanal = "ROT_W".equals(wandler) ? 0 : wandler.charAt(4) - 'X' + 1;
                String modus = z.getString("dreh_modus", "AUTO");
                boolean eulers = b.transform.rotationMode != Transform.RotationMode.QUATERNION;
                // buf holds W first, followed by the three axis channels.
                float[] buf = RigZwangTransform.rotationsKanaele(mat, RigTreiber.ordnung(b), modus, kanal, false);

                /* Bei Euler-Knochen die zur aktuellen Drehung verträglichste Euler-Lösung wählen. */
                if (eulers && (modus == null || modus.isEmpty() || "AUTO".equals(modus)))
                {
                    float[] e = {buf[1], buf[2], buf[3]};

                    // The bone's current Euler angles serve as the reference for choosing among
                    // equivalent Euler solutions; W in buf[0] is left as computed.
                    RigEuler.vertraeglich(e, new float[] {b.transform.rotate.x, b.transform.rotate.y, b.transform.rotate.z});
                    System.arraycopy(e, 0, buf, 1, 3);
                }

                return buf[kanal];
            }
            // An unknown converter is counted and yields 0.
            default -> t.zaehle("wandler:" + wandler);
        }

        return 0F;
    }

    /**
     * Returns null after counting when the target map or its bone is missing; art prefixes the
     * counter key.
     */
    private static float[] zielPose(RigTreiber t, MapType z, String art)
    {
        if (z == null)
        {
            t.zaehle(art + ":ziel-fehlt");

            return null;
        }

        String name = z.getString("bone");

        /* Ohne Knochennamen gilt die Weltlage des Objekts. */
        if (name == null || name.isEmpty())
        {
            return RigMathe.kopie(t.rahmen().welt);
        }

        BOBJBone b = t.bone(name);

        if (b == null)
        {
            t.zaehle(art + "-ohne-knochen:" + name);

            return null;
        }

        return t.rahmen().poseMat(b);
    }

    static float drehDifferenz(RigTreiber t, MapType z0, MapType z1)
    {
        float[] m0 = zielPose(t, z0, "ROTATION_DIFF");
        float[] m1 = zielPose(t, z1, "ROTATION_DIFF");

        if (m0 == null || m1 == null)
        {
            return 0F;
        }

        // The relative rotation is the inverse of the first times the second, and its angle is
        // twice the arccosine of its W part.
        float[] q1 = RigQuaternion.konjugiert(RigQuaternion.quaternion(m0));
        float[] q2 = RigQuaternion.quaternion(m1);
        float[] q = RigQuaternion.mulQuat(q1, q2);
        // The angle lies between 0 and 2π; for W = -0.7071 the arccosine is 3π/4, giving 1.5π,
        // which is then folded to 0.5π.
        float angle = Math.abs(2F * RigAchse.sicherAcos(q[0]));

        /* Kürzerer Weg: Winkel über π werden umgeklappt. */
        return angle > (float) Math.PI ? 2F * (float) Math.PI - angle : angle;
    }

    static float ortDifferenz(RigTreiber t, MapType z0, MapType z1)
    {
        float[][] loc = new float[2][];

        for (int i = 0; i < 2; i++)
        {
            MapType z = i == 0 ? z0 : z1;

            if (z == null)
            {
                t.zaehle("LOC_DIFF:ziel-fehlt");

                return 0F;
            }

            String name = z.getString("bone");
            String raum = z.getString("raum", "WORLD_SPACE");

            if (name == null || name.isEmpty())
            {
                // Without a bone the object's world location is used whatever space was asked for;
                // a non-world space is only counted.
                if (!"WORLD_SPACE".equals(raum))
                {
                    t.zaehle("LOC_DIFF-objekt:" + raum);
                }

                loc[i] = RigMathe.ort(t.rahmen().welt);

                continue;
            }

            BOBJBone b = t.bone(name);

            if (b == null)
            {
                t.zaehle("LOC_DIFF-ohne-knochen:" + name);

                return 0F;
            }

            if ("LOCAL_SPACE".equals(raum))
            {
                loc[i] = RigMathe.ort(RigRaum.poseZuKnochen(t.rahmen(), b, t.rahmen().poseMat(b)));
            }
            else if ("TRANSFORM_SPACE".equals(raum))
            {
                // TRANSFORM_SPACE reads the bone's raw translate values without any matrix.
                loc[i] = new float[] {b.transform.translate.x, b.transform.translate.y, b.transform.translate.z};
            }
            else
            {
                loc[i] = RigMathe.ort(t.rahmen().weltMat(b));
            }
        }

        // Straight-line distance between the two locations.
        return RigVektor.laenge(RigVektor.differenz(loc[0], loc[1]));
    }
}
