/*
 * Finds a B-bone's start and end handle bones and turns them into spline parameters for either the
 * rest path, built from armature matrices, or the pose path, built from pose matrices. Handle
 * targets and handle matrices are expressed in the bone's own frame through the inverse matrix
 * imat. RigBBoneParam.eigenschaften then fills the remaining properties. cacheBerechnen calls
 * params once per path, and AUTO end handles rely on kinderZuweisen having set verbundenesKind.
 */
package braridor.bbs_mod.cubic.ik;

import braridor.bbs_mod.bobj.BOBJBBone;
import braridor.bbs_mod.bobj.BOBJBone;

/**
 * Griffknochen und Griffparameter für B-Bone-Splines.
 */
public final class RigBBoneGriffe
{
    private RigBBoneGriffe()
    {}

    /* --------------------------------------------------------
     * Griffauflösung
     * -------------------------------------------------------- */

    /** Startgriff [0] und Endgriff [1]; bei AUTO Elternknochen bzw. verbundenes Kind. */
    static BOBJBone[] griffe(BOBJBone bone)
    {
        BOBJBBone bbone = bone.bbone;
        // An AUTO start handle is the parent only for a connected bone, and an AUTO end handle is
        // the connected child; either slot may be null.
        BOBJBone prev = "AUTO".equals(bbone.griffTyp[0]) ? (bone.verbunden ? bone.parentBone : null) : bbone.griffKnochen[0];
        BOBJBone next = "AUTO".equals(bbone.griffTyp[1]) ? bone.verbundenesKind : bbone.griffKnochen[1];

        return new BOBJBone[] {prev, next};
    }

    static float[] kopf(float[] mat)
    {
        return RigMathe.ort(mat);
    }

    static float[] schwanz(float[] mat, float laenge)
    {
        // The tail is the head moved along the matrix's second column times laenge, so any scale
        // in that column stretches it.
        return RigVektor.summe(RigMathe.ort(mat), RigVektor.mal(RigMathe.spalte(mat, 1), laenge));
    }

    /* --------------------------------------------------------
     * Parameterbesorgung (Pose- und Ruhepfad)
     * -------------------------------------------------------- */

    /** Parameter für den Posepfad (false) oder den Ruhepfad (true) ermitteln. */
    static RigBBoneParam.Param params(RigRahmen rahmen, BOBJBone bone, boolean rest)
    {
        BOBJBBone bbone = bone.bbone;
        RigBBoneParam.Param param = new RigBBoneParam.Param();

        param.segments = bbone.segmente;
        param.length = bone.restLength;

        float[] poseMat = rahmen.poseMat(bone);
        float[] armMat = rahmen.armMat(bone);

        /* Im Posepfad ungleichmäßige Skalierung vermerken */
        if (!rest)
        {
            float[] scale = RigMathe.groesse(poseMat);

            // Uniform scale such as 2, 2, 2 leaves doScale false. Only a difference above 1e-6
            // between axes, such as 1, 2, 1, records the scale.
            if (Math.abs(scale[0] - scale[1]) > 1e-6F || Math.abs(scale[1] - scale[2]) > 1e-6F)
            {
                param.doScale = true;
                param.scale = scale;
            }
        }

        BOBJBone[] griffs = griffe(bone);
        BOBJBone prev = griffs[0];
        BOBJBone next = griffs[1];

        /* Inverse des eigenen Rahmens; bei Skalierung ohne diese */
        float[] imat;

        if (rest)
        {
            imat = RigMathe.invertiert(armMat);
        }
        else if (param.doScale)
        {
            // A copy is normalised so poseMat itself stays unchanged, and the inverse leaves out
            // the non-uniform scale.
            float[] normiert = RigMathe.kopie(poseMat);

            RigMathe.normalisiere(normiert);

            imat = RigMathe.invertiert(normiert);
        }
        else
        {
            imat = RigMathe.invertiert(poseMat);
        }

        // Handle scales default to 1, 1, 1 and are measured only in the pose path when a scale or
        // ease option for that side is set.
        float[] prevScale = {1, 1, 1};
        float[] nextScale = {1, 1, 1};
        float[] eigenKopf = rest ? kopf(armMat) : kopf(poseMat);
        float[] eigenSchwanz = rest ? schwanz(armMat, param.length) : schwanz(poseMat, param.length);

        /* Lokales Ziel Startgriff */
        if (prev != null)
        {
            float[] prevPose = rahmen.poseMat(prev);
            float[] prevArm = rahmen.armMat(prev);
            float[] griffPrev = null;

            param.usePrev = true;

            if ("RELATIVE".equals(bbone.griffTyp[0]))
            {
                if (rest)
                {
                    // In rest the relative target is the bone's own head, which imat maps to the
                    // origin.
                    param.prevH = new float[3];
                }
                else
                {
                    // The pose target is the own head shifted opposite to the start handle's head
                    // offset between rest and pose.
                    float[] delta = RigVektor.differenz(kopf(prevPose), kopf(prevArm));

                    griffPrev = RigVektor.differenz(kopf(poseMat), delta);
                }
            }
            else if ("TANGENT".equals(bbone.griffTyp[0]))
            {
                /* Richtung des Startgriffs vom eigenen Kopf abziehen */
                float[] delta = rest
                    ? RigVektor.differenz(schwanz(prevArm, prev.restLength), kopf(prevArm))
                    : RigVektor.differenz(schwanz(prevPose, prev.restLength), kopf(prevPose));

                griffPrev = RigVektor.differenz(eigenKopf, delta);
            }
            else
            {
                // Absolute handles aim at the handle's head and record whether it is a
                // multi-segment B-bone.
                param.prevBbone = prev.bbone != null && prev.bbone.segmente > 1;
                griffPrev = rest ? kopf(prevArm) : kopf(prevPose);
            }

            if (griffPrev != null)
            {
                param.prevH = RigMathe.punkt(imat, griffPrev);
            }

            /* Bei einem B-Bone als Startgriff bleibt prevMat ungesetzt. */
            if (!param.prevBbone)
            {
                param.prevMat = RigMathe.mul(imat, rest ? prevArm : prevPose);

                if (!rest && (bbone.griffSkala[0][0] || bbone.griffSkala[0][1] || bbone.griffSkala[0][2] || bbone.griffEase[0]))
                {
                    /* Skala des Startgriffs im Knochenraum */
                    prevScale = RigMathe.groesse(RigRaum.poseZuKnochen(rahmen, prev, prevPose));
                }
            }
        }

        /* Lokales Ziel Endgriff */
        if (next != null)
        {
            float[] nextPose = rahmen.poseMat(next);
            float[] nextArm = rahmen.armMat(next);
            float[] griffNext = null;

            param.useNext = true;

            if ("RELATIVE".equals(bbone.griffTyp[1]))
            {
                if (rest)
                {
                    // The relative end target in rest is the point at length along local y, the
                    // own tail.
                    param.nextH = new float[] {0, param.length, 0};
                }
                else
                {
                    /* Kopfverschiebung des Endgriffs am eigenen Schwanz anlegen */
                    float[] delta = RigVektor.differenz(kopf(nextPose), kopf(nextArm));

                    griffNext = RigVektor.summe(schwanz(poseMat, param.length), delta);
                }
            }
            else if ("TANGENT".equals(bbone.griffTyp[1]))
            {
                /* Richtung des Endgriffs am eigenen Schwanz anlegen */
                float[] delta = rest
                    ? RigVektor.differenz(schwanz(nextArm, next.restLength), kopf(nextArm))
                    : RigVektor.differenz(schwanz(nextPose, next.restLength), kopf(nextPose));

                griffNext = RigVektor.summe(eigenSchwanz, delta);
            }
            else
            {
                param.nextBbone = next.bbone != null && next.bbone.segmente > 1;
                // Absolute end handles aim at the handle's tail, whereas the start handle uses its
                // head.
                griffNext = rest ? schwanz(nextArm, next.restLength) : schwanz(nextPose, next.restLength);
            }

            if (griffNext != null)
            {
                param.nextH = RigMathe.punkt(imat, griffNext);
            }

            // Unlike prevMat, nextMat is set whenever an end handle exists, even when that handle
            // is a B-bone.
            param.nextMat = RigMathe.mul(imat, rest ? nextArm : nextPose);

            if (!rest && (bbone.griffSkala[1][0] || bbone.griffSkala[1][1] || bbone.griffSkala[1][2] || bbone.griffEase[1]))
            {
                nextScale = RigMathe.groesse(RigRaum.poseZuKnochen(rahmen, next, nextPose));
            }
        }

        RigBBoneParam.eigenschaften(param, bbone, rest, prev, prevScale, nextScale);

        return param;
    }
}
