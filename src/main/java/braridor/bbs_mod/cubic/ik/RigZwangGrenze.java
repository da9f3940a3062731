/*
 * Clamps an owner matrix cob in place by configured limits on location, Euler rotation, per-axis
 * scale and distance to a target. Settings come through the RigZwangBasis readers. The matrix is
 * column-major, with the translation at indices 12 to 14 and the axis columns starting at 0, 4 and
 * 8. Rotation limits use wrapRad and klemmeWinkel to clamp angles on the circle, unless legacy
 * behavior asks for a plain clamp.
 */
package braridor.bbs_mod.cubic.ik;

import braridor.bbs_mod.bobj.BOBJBasisMathe;
import braridor.bbs_mod.data.types.MapType;

/**
 * Limit-Location-, Rotation-, Scale- und Distance-Zwänge.
 */
public final class RigZwangGrenze
{
    private RigZwangGrenze()
    {}

    public static void limitLocation(float[] cob, MapType config)
    {
        String[] achsen = {"x", "y", "z"};
        for (int i = 0; i < 3; i++)
        {
            // Min is applied before max, so when min exceeds max the max value wins.
            if (RigZwangBasis.flag(config, "use_min_" + achsen[i], "grenz_min_" + achsen[i], false))
            {
                cob[12 + i] = Math.max(cob[12 + i],
                    RigZwangBasis.zahl(config, "min_" + achsen[i], "min_" + achsen[i], 0));
            }

            if (RigZwangBasis.flag(config, "use_max_" + achsen[i], "grenz_max_" + achsen[i], false))
            {
                cob[12 + i] = Math.min(cob[12 + i],
                    RigZwangBasis.zahl(config, "max_" + achsen[i], "max_" + achsen[i], 0));
            }
        }
    }
    
    /**
     * Bricht einen Winkel in den Bereich [-pi, pi) um.
     */
    static float wrapRad(float angle)
    {
        // Example: 4 rad gives normiert 1.1366, fractional part 0.1366, minus 0.5 is -0.3634,
        // times 2π is -2.283, which equals 4 − 2π.
        double normiert = angle * (1.0D / (2.0D * Math.PI)) + 0.5D;

        return (float) ((normiert - Math.floor(normiert) - 0.5D) * (2.0D * Math.PI));
    }

    /**
     * Klemmt den Winkel über die kürzesten umgebrochenen Abstände zu min und max
     * in den Bereich [min, max].
     */
    public static float klemmeWinkel(float angle, float min, float max)
    {
        // A range of a full turn or more allows every angle, and an empty or inverted range
        // collapses to min.
        if (max - min >= 2.0D * Math.PI)
        {
            return angle;
        }

        if (max <= min)
        {
            return min;
        }

        // minW and maxW are the signed, wrapped offsets from the angle to each bound.
        float minW = wrapRad(min - angle);
        float maxW = wrapRad(max - angle);

        // When minW < maxW, the zero offset is clamped into [minW, maxW]. For min −1, max 1 and
        // angle 2, minW is −3 and maxW is −1, so the angle moves by −1 to 1.
        if (minW < maxW)
        {
            return angle + Math.max(minW, Math.min(maxW, 0.0f));
        }

        // Otherwise an angle outside the range moves to the nearer bound. For min −1, max 1 and
        // angle 3.5, minW is 1.783 and maxW is −2.5, so the angle moves by 1.783 to the wrapped
        // equivalent of −1.
        if (!(maxW >= 0.0F) && !(minW <= 0.0F))
        {
            return angle + (Math.abs(maxW) < Math.abs(minW) ? maxW : minW);
        }

        return angle;
    }

    public static void limitRotation(float[] cob, MapType config, RigZwangBasis.Besitzer besitzer)
    {
        // Shear is removed from cob before the early return, so this happens even when no axis is
        // limited.
        BOBJBasisMathe.orthogonalisiereUmY(cob, false);

        String[] achsen = {"x", "y", "z"};
        boolean[] grenze = new boolean[3];
        boolean irgendeine = false;
        for (int i = 0; i < 3; i++) {
            grenze[i] = RigZwangBasis.flag(config, "use_limit_" + achsen[i], "grenz_" + achsen[i], false);
            irgendeine |= grenze[i];
        }

        if (!irgendeine)
        {
            return;
        }

        String rotOrder = RigZwangBasis.ordnung(config, "euler_order", besitzer);
        float[] loc = RigMathe.ort(cob);
        float[] size = RigMathe.groesse(cob);
        // Location and scale are saved so the matrix can be rebuilt from the clamped angles in the
        // same rotation order.
        float[] eul = RigZerlegung.euler(cob, rotOrder);

        boolean legacy = RigZwangBasis.flag(config, "use_legacy_behavior", null, false);

        for (int i = 0; i < 3; i++)
        {
            if (grenze[i])
            {
                float min = RigZwangBasis.zahl(config, "min_" + achsen[i], "min_" + achsen[i], 0);
                float max = RigZwangBasis.zahl(config, "max_" + achsen[i], "max_" + achsen[i], 0);

                eul[i] = legacy ? Math.max(min, Math.min(max, eul[i])) : klemmeWinkel(eul[i], min, max);
            }
        }

        System.arraycopy(RigZerlegung.zusammenEuler(loc, eul, size, rotOrder), 0, cob, 0, 16);
    }

    public static void limitScale(float[] cob, MapType config)
    {
        float[] size = RigMathe.groesse(cob);
        float[] obsize = size.clone();

        String[] achsen = {"x", "y", "z"};
        for (int i = 0; i < 3; i++) {
            if (RigZwangBasis.flag(config, "use_min_" + achsen[i], null, false)) {
                size[i] = Math.max(size[i], RigZwangBasis.zahl(config, "min_" + achsen[i], null, 0));
            }

            if (RigZwangBasis.flag(config, "use_max_" + achsen[i], null, false)) {
                size[i] = Math.min(size[i], RigZwangBasis.zahl(config, "max_" + achsen[i], null, 0));
            }
        }

        for (int i = 0; i < 3; i++)
        {
            // A zero-length axis is left alone so there is no division by zero. Otherwise the axis
            // column is scaled by its new length over its old length.
            if (obsize[i] != 0)
            {
                float faktor = size[i] / obsize[i];

                cob[i * 4] *= faktor;
                cob[i * 4 + 1] *= faktor;
                cob[i * 4 + 2] *= faktor;
            }
        }
    }

    public static void limitDistance(float[] cob, RigZwangBasis.Ziel ziel, MapType config)
    {
        float[] ort = RigMathe.ort(cob);
        float[] zielOrt = RigMathe.ort(ziel.matrix());
        float dist = RigVektor.laenge(RigVektor.differenz(ort, zielOrt));
        float soll = RigZwangBasis.zahl(config, "distance", "distanz", 0);

        // A zero distance setting is replaced by the current distance and stored back into the
        // config, so later calls keep this distance.
        if (soll == 0)
        {
            soll = dist;
            RigZwangBasis.merke(config, "distance", "distanz", dist);
        }

        String mode = RigZwangBasis.text(config, "limit_mode", "modus", "LIMITDIST_INSIDE");
        boolean klemmen;

        // Inside mode (the default) clamps when the owner is at or beyond the distance, and
        // outside mode when it is at or within it. Surface mode clamps whenever the distance
        // differs by more than a tiny tolerance.
        switch (mode)
        {
            case "LIMITDIST_OUTSIDE":
                klemmen = dist <= soll;
                break;
            case "LIMITDIST_ONSURFACE":
                klemmen = Math.abs(dist - soll) >= 1.1920929e-7F;
                break;
            default:
                klemmen = dist >= soll;
        }

        if (!klemmen)
        {
            return;
        }

        // sfac is the ratio of wanted to current distance, e.g. 2 over 4 gives 0.5. Coincident
        // points use 1.
        float sfac = dist != 0 ? soll / dist : 1.0F;

        // The new location is mixed from the target and owner locations by sfac.
        RigMathe.setzeOrt(cob, RigVektor.mischeV(zielOrt, ort, sfac));
    }
}
