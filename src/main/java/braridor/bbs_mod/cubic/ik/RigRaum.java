/*
 * Converts 4x4 matrices between the Blender constraint spaces named by the string constants,
 * either for a bone or, without a bone, for the whole object. wandle looks at the source space,
 * converts one step toward the target and then calls itself again with the new source space until
 * it reaches the target. bpt supplies the step between pose space and bone-local space through
 * BOBJElternTransform. Pose and armature matrices are read from the passed RigRahmen, so results
 * reflect that frame's state at call time.
 */
package braridor.bbs_mod.cubic.ik;

import braridor.bbs_mod.bobj.BOBJBone;
import braridor.bbs_mod.bobj.BOBJElternTransform;

/** Raumrechnung der Blender-Constraints
 *  (Raeume "WORLD","POSE","LOCAL","LOCAL_WITH_PARENT","LOCAL_OWNER_ORIENT","CUSTOM"). */
public final class RigRaum 
{
    /**
     * Space names are compared with equals against the incoming von and nach strings, so they must
     * match exactly; any other source falls to the default branch.
     */
    public static final String WELT = "WORLD";
    public static final String POSE = "POSE";
    public static final String LOKAL = "LOCAL";
    public static final String ELTERNLOKAL = "LOCAL_WITH_PARENT";
    public static final String BESITZERLOKAL = "LOCAL_OWNER_ORIENT";
    public static final String EIGEN = "CUSTOM";

    private RigRaum()
    {}

    /** Pose-bone-Transform: eigener Offset relativ zum Eltern-Knochen,
     *  bzw. volle arm-Matrix ohne Eltern. */
    public static BOBJElternTransform.Bpt bpt(RigRahmen rahmen, BOBJBone b)
    {
        // The bone's rest offset relative to its parent, read into a fresh 16-float array; only
        // the parent branch below uses it.
        float[] offs = b.relBoneMat.get(new float[16]);

        // A root bone has no parent pose, so its full armature matrix serves as the offset and
        // both parent matrices are null.
        if (b.parentBone == null)
        {
            return BOBJElternTransform.berechne(rahmen.armMat(b), null, null,
                !b.keineElternDrehung, b.skalenErbe, !b.elternraumVerschiebung);
        }

        // keineElternDrehung and elternraumVerschiebung are inverted before being passed, while
        // skalenErbe is passed as stored.
        return BOBJElternTransform.berechne(offs, rahmen.poseMat(b.parentBone), rahmen.armMat(b.parentBone),
            !b.keineElternDrehung, b.skalenErbe, !b.elternraumVerschiebung);
    }

    /** Pose-Raum -> Knochen-Raum. */
    public static float[] poseZuKnochen(RigRahmen rahmen, BOBJBone b, float[] inmat)
    {
        // Inverting the parent transform gives the matrix relative to the bone's rest placement;
        // knochenZuPose below applies the same transform forward and undoes this.
        return bpt(rahmen, b).invertiert().anwenden(inmat);
    }

    /** Knochen-Raum -> Pose-Raum. */
    public static float[] knochenZuPose(RigRahmen rahmen, BOBJBone b, float[] inmat)
    {
        return bpt(rahmen, b).anwenden(inmat);
    }

    /** Raumwandlung einer Matrix von einem Blender-Raum in einen anderen.
     *  pchan = Pose-Knochen, besitzer = dessen Besitzer (fuer LOCAL_OWNER_ORIENT),
     *  eigenRaum = eigener Raum (nur EIGEN). */
    public static float[] wandle(RigRahmen rahmen, BOBJBone pchan, BOBJBone besitzer, float[] eigenRaum,
        float[] mat, String von, String nach, boolean skalaBehalten)
    {
        // Equal spaces return the input array itself rather than a copy, so a caller that mutates
        // the result also mutates its input.
        if (von.equals(nach))
        {
            return mat;
        }
        // skalaBehalten is only read on this object path; the bone conversions below ignore it.
        if (pchan == null)
        {
            /* ohne Knochen: Wandlung im Objekt-Raum */
            return wandleObjekt(rahmen, eigenRaum, mat, von, nach, skalaBehalten);
        }

        // Each case converts one step and recurses with the new source. For example, WORLD to
        // LOCAL goes WORLD to POSE here, then POSE to LOCAL through poseZuKnochen, and the
        // recursion stops once a direct case returns.
        switch (von)
        {
            case WELT:
            {
                if (EIGEN.equals(nach))
                {
                    // World to custom space only needs the inverse custom matrix; a null custom
                    // matrix counts as identity.
                    return RigMathe.mul(RigMathe.invertiert(eigen(eigenRaum)), mat);
                }

                float[] pose = rahmen.weltZuPose(mat);

                if (LOKAL.equals(nach) || ELTERNLOKAL.equals(nach) || BESITZERLOKAL.equals(nach))
                    return wandle(rahmen, pchan, besitzer, eigenRaum, pose, POSE, nach, skalaBehalten);

                return pose;
            }
            case POSE:
            {
                if (LOKAL.equals(nach))
                    return poseZuKnochen(rahmen, pchan, mat);
                if (BESITZERLOKAL.equals(nach))
                    return wandle(rahmen, pchan, besitzer, eigenRaum, poseZuKnochen(rahmen, pchan, mat), LOKAL, nach, skalaBehalten);
                if (ELTERNLOKAL.equals(nach))
                    return RigMathe.mul(RigMathe.invertiert(rahmen.armMat(pchan)), mat);

                // WORLD and CUSTOM targets are both reached through world space.
                float[] welt = rahmen.poseZuWelt(mat);

                if (WELT.equals(nach))
                    return welt;

                return wandle(rahmen, pchan, besitzer, eigenRaum, welt, WELT, nach, skalaBehalten);
            }
            case LOKAL:
            {
                if (BESITZERLOKAL.equals(nach))
                {
                    // Owner-oriented local is the local matrix conjugated as diff · mat · diff⁻¹,
                    // with diff a rotation-only difference; the BESITZERLOKAL case below applies
                    // the reverse conjugation.
                    float[] diff = besitzerDifferenz(rahmen, pchan, besitzer);

                    return RigMathe.mul(RigMathe.mul(diff, mat), RigMathe.invertiert(diff));
                }

                /* Lokal -> Pose-Raum ist die Umkehrung von poseZuKnochen */
                float[] pose = knochenZuPose(rahmen, pchan, mat);

                if (WELT.equals(nach) || ELTERNLOKAL.equals(nach) || EIGEN.equals(nach))
                    return wandle(rahmen, pchan, besitzer, eigenRaum, pose, POSE, nach, skalaBehalten);

                return pose;
            }
            case BESITZERLOKAL:
            {
                float[] diff = besitzerDifferenz(rahmen, pchan, besitzer);
                float[] lokal = RigMathe.mul(RigMathe.mul(RigMathe.invertiert(diff), mat), diff);

                if (LOKAL.equals(nach))
                    return lokal;

                return wandle(rahmen, pchan, besitzer, eigenRaum, lokal, LOKAL, nach, skalaBehalten);
            }
            case ELTERNLOKAL:
            {
                // Re-applies the armature rest matrix, the inverse of the POSE to
                // LOCAL_WITH_PARENT step.
                float[] pose = RigMathe.mul(rahmen.armMat(pchan), mat);

                if (WELT.equals(nach) || LOKAL.equals(nach) || BESITZERLOKAL.equals(nach) || EIGEN.equals(nach))
                    return wandle(rahmen, pchan, besitzer, eigenRaum, pose, POSE, nach, skalaBehalten);

                return pose;
            }
            case EIGEN:
            {
                // Custom space is given relative to world, so the custom matrix maps the input
                // into world first.
                float[] welt = RigMathe.mul(eigen(eigenRaum), mat);

                if (WELT.equals(nach))
                    return welt;

                return wandle(rahmen, pchan, besitzer, eigenRaum, welt, WELT, nach, skalaBehalten);
            }
            default:
                // An unknown source space returns the matrix unchanged.
                return mat;
        }
    }

    /**
     * Without a bone, all three local spaces collapse into one object frame: the object's world
     * matrix with its translation zeroed, scaled to unit size unless skalaBehalten is set. The
     * input goes to world first and then from world to the target, and WORLD and POSE both pass
     * through unchanged as world.
     */
    static float[] wandleObjekt(RigRahmen rahmen, float[] eigenRaum, float[] mat, String von, String nach, boolean skalaBehalten)
    {
        float[] diff = RigMathe.kopie(rahmen.welt);

        if (!skalaBehalten)
            RigMathe.normalisiere(diff);

        RigMathe.setzeOrt(diff, new float[3]);

        float[] welt = switch (von)
        {
            case LOKAL, ELTERNLOKAL, BESITZERLOKAL -> RigMathe.mul(diff, mat);
            case EIGEN -> RigMathe.mul(eigen(eigenRaum), mat);
            default -> mat;
        };

        return switch (nach)
        {
            case LOKAL, ELTERNLOKAL, BESITZERLOKAL -> RigMathe.mul(RigMathe.invertiert(diff), welt);
            case EIGEN -> RigMathe.mul(RigMathe.invertiert(eigen(eigenRaum)), welt);
            default -> welt;
        };
    }

    static float[] eigen(float[] eigenRaum)
    {
        // A null custom matrix becomes identity, so CUSTOM conversions without one leave the
        // matrix values unchanged.
        return eigenRaum == null ? RigMathe.einheit() : eigenRaum;
    }

    /** Differenz zwischen dem Knochen- und dem Besitzer-arm-Raum, ohne Verschiebung */
    static float[] besitzerDifferenz(RigRahmen rahmen, BOBJBone pchan, BOBJBone besitzer)
    {
        // Without an owner, the difference is just the bone's own armature rest matrix. Its
        // translation is zeroed afterwards so that the conjugation only reorients.
        float[] diff = rahmen.armMat(pchan);

        if (besitzer != null)
        {
            diff = RigMathe.mul(RigMathe.invertiert(rahmen.armMat(besitzer)), diff);
        }

        RigMathe.setzeOrt(diff, new float[3]);

        return diff;
    }
}
