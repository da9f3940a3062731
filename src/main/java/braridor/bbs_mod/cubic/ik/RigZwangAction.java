/*
 * Computes the transform an action constraint applies. The position within the frame range comes
 * from eval_time when use_eval_time is set; otherwise it comes from one channel of the target's
 * matrix mapped over min..max. That fraction is clamped to 0..1 and mapped into
 * frame_start..frame_end, and each curve in action_kurven is evaluated at that frame to set one
 * component. The bone's rotation mode picks quaternion, axis-angle or Euler components, and
 * RigZerlegung.zusammen recombines the parts.
 */
package braridor.bbs_mod.cubic.ik;

import braridor.bbs_mod.data.types.ListType;
import braridor.bbs_mod.data.types.MapType;

/* === Action-Zwang === */

public final class RigZwangAction
{
    private RigZwangAction()
    {}

    /**
     * Matrix aus den Action-Kurven zum Zeitpunkt, den eval_time oder der Kanal des
     * Ziels bestimmt; ohne Ziel (und ohne eval_time) null.
     */
    public static float[] actionMatrix(RigZwangBasis.Ziel ziel, MapType c, RigZwangBasis.Besitzer b, float zeitErsatz)
    {
        /* Anteil 0..1 zwischen frame_start und frame_end. */
        float tCode;

        if (RigZwangBasis.flag(c, "use_eval_time", null, false))
        {
            tCode = RigZwangBasis.zahl(c, "eval_time", null, 0F);
        }
        else
        {
            if (ziel == null)
            {
                return null;
            }

            String kanal = RigZwangBasis.text(c, "transform_channel", null, "ROTATION_X");
            // The last letter gives the axis: X is 0, Y is 1, Z is 2; any other letter gives an
            // out-of-range axis, which leads to tCode 0 below.
            int achse = kanal.charAt(kanal.length() - 1) - 'X';
            float[] vec;

            if (kanal.startsWith("ROTATION"))
            {
                // Euler angles come in radians and are turned into degrees, so min, max and their
                // default of 0..180 are in degrees.
                vec = RigZerlegung.euler(ziel.matrix(), "XYZ");

                for (int i = 0; i < 3; i++)
                {
                    vec[i] = (float) Math.toDegrees(vec[i]);
                }
            }
            else if (kanal.startsWith("SCALE"))
            {
                vec = RigMathe.groesse(ziel.matrix());
            }
            else
            {
                vec = RigMathe.ort(ziel.matrix());
            }

            float min = RigZwangBasis.zahl(c, "min", null, 0F);
            float max = RigZwangBasis.zahl(c, "max", null, 180F);
            float range = max - min;

            // Example: ROTATION_Z at 45 degrees with min 0 and max 180 gives 0.25; a zero range
            // gives 0 instead of dividing by zero.
            tCode = range == 0F || achse < 0 || achse > 2 ? 0F : (vec[achse] - min) / range;
        }

        tCode = Math.max(0F, Math.min(1F, tCode));

        float start = RigZwangBasis.zahl(c, "frame_start", null, 1F);
        float end = RigZwangBasis.zahl(c, "frame_end", null, 250F);
        // With the defaults start 1 and end 250, tCode 0.25 gives frame 63.25.
        float t = tCode * (end - start) + start;

        /* Kurven aus "action_kurven" setzen die Komponenten von Ort, Drehung und Groesse. */
        float[] loc = new float[3];
        float[] eul = new float[3];
        // Defaults: the identity quaternion with w first, axis-angle with angle 0 about Z with the
        // angle first, and unit size; curves overwrite single entries.
        float[] quat = {1F, 0F, 0F, 0F};
        float[] axisAngle = {0F, 0F, 1F, 0F};
        float[] size = {1F, 1F, 1F};
        ListType liste = c.getList("action_kurven");

        for (int i = 0; liste != null && i < liste.size(); i++)
        {
            MapType k = liste.getMap(i);
            String feld = k.getString("feld", "");
            int index = k.getInt("index", 0);
            float wert = RigKurve.lesen(k).wertZeit(t);

            // Curves with an unknown field are ignored.
            switch (feld)
            {
                case "location":
                    // An index past the last component is clamped to it, e.g. index 5 on location
                    // writes z.
                    loc[Math.min(2, index)] = wert;
                    break;
                case "rotation_euler":
                    eul[Math.min(2, index)] = wert;
                    break;
                case "rotation_quaternion":
                    quat[Math.min(3, index)] = wert;
                    break;
                case "rotation_axis_angle":
                    axisAngle[Math.min(3, index)] = wert;
                    break;
                case "scale":
                    size[Math.min(2, index)] = wert;
                    break;
            }
        }

        /* Der Drehmodus des Bones waehlt, welche Drehkomponenten gelten. */
        float[] rot;

        // A null rotation mode counts as XYZ, and any mode other than QUATERNION or AXIS_ANGLE is
        // passed to RigEuler as an Euler order.
        String modus = b.bone().drehModus == null ? "XYZ" : b.bone().drehModus;

        if ("QUATERNION".equals(modus))
        {
            rot = RigQuaternion.quaternionZuMatrix(RigQuaternion.normalisiereQuat(quat));
        }
        else if ("AXIS_ANGLE".equals(modus))
        {
            // The axis comes from entries 1 to 3 and the angle from entry 0; the axis is
            // normalized in place.
            float[] achse = {axisAngle[1], axisAngle[2], axisAngle[3]};

            RigVektor.normalisiereV(achse);

            rot = RigAchse.achseWinkelZuMatrix(achse, axisAngle[0]);
        }
        else
        {
            rot = RigEuler.zuMatrix(eul, modus);
        }

        // Connected bones take no location, so only rotation and size apply.
        return RigZerlegung.zusammen(b.bone().verbunden ? new float[3] : loc, rot, size);
    }
}
