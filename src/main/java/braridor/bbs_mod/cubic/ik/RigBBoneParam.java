/*
 * Works out the effective easing, roll, in/out scale and curve values a B-Bone spline uses. Param
 * carries both the spline inputs and these effective values, and eigenschaften fills only the
 * effective ones. The steps run in a fixed order: pose offsets are added to rest values, easing
 * and curves are scaled by the bone's own Y scale, and then everything is multiplied by the
 * neighbour handle scales.
 */
package braridor.bbs_mod.cubic.ik;

import braridor.bbs_mod.bobj.BOBJBBone;
import braridor.bbs_mod.bobj.BOBJBone;

/** BBone-Param-Struktur.  */
public final class RigBBoneParam
{
    private RigBBoneParam() {}

    /** Eingaben und effektive Eigenschaften einer B-Bone für die Spline-Berechnung. */
    static final class Param
    {
        int segments;
        float length;
        boolean doScale;

        /**
         * Starts at 1 on each axis so that an unset scale leaves the spline unchanged.
         */
        float[] scale = {1, 1, 1};
        boolean usePrev;
        boolean prevBbone;
        boolean useNext;
        boolean nextBbone;
        float[] prevH = new float[3];
        float[] nextH = new float[3];
        float[] prevMat = RigMathe.einheit();
        float[] nextMat = RigMathe.einheit();

        /* effective Eigenschaften */
        float ease1;
        float ease2;
        float roll1;
        float roll2;
        float[] scaleIn = {1, 1, 1};
        float[] scaleOut = {1, 1, 1};
        float curveInX;
        float curveInZ;
        float curveOutX;
        float curveOutZ;
    }

    /* ============================================================
     * Eigenschaften
     * ============================================================ */

    static void eigenschaften(Param p, BOBJBBone d, boolean rest, BOBJBone prev, float[] prevScale, float[] nextScale)
    {
        // When rest is true only the rest values are used. For example, ruheEase 0.5 with poseEase
        // 0.2 gives 0.7 when posed and 0.5 at rest.
        p.ease1 = d.ruheEase[0] + (rest ? 0 : d.poseEase[0]);
        p.ease2 = d.ruheEase[1] + (rest ? 0 : d.poseEase[1]);
        p.roll1 = d.ruheRoll[0] + (rest ? 0 : d.poseRoll[0]);
        p.roll2 = d.ruheRoll[1] + (rest ? 0 : d.poseRoll[1]);

        // The previous bone's end roll is taken as this bone's start roll. This is skipped when
        // there is no previous bone or the previous bone has no B-Bone data.
        if (d.endrollAlsInroll && prev != null && prev.bbone != null)
        {
            p.roll1 += prev.bbone.ruheRoll[1];

            if (!rest)
            {
                p.roll1 += prev.bbone.poseRoll[1];
            }
        }

        // The arrays are cloned so the in-place multiplications below do not change the bone's
        // stored rest scales.
        p.scaleIn = d.ruheSkalaIn.clone();
        p.scaleOut = d.ruheSkalaOut.clone();

        if (!rest)
        {
            // Scale combines by multiplying, not adding. A rest scale of 2 with a pose scale of
            // 1.5 gives 3.
            for (int i = 0; i < 3; i++)
            {
                p.scaleIn[i] *= d.poseSkalaIn[i];
                p.scaleOut[i] *= d.poseSkalaOut[i];
            }
        }

        p.curveInX = d.ruheKurveIn[0] + (rest ? 0 : d.poseKurveIn[0]);
        p.curveInZ = d.ruheKurveIn[1] + (rest ? 0 : d.poseKurveIn[1]);
        p.curveOutX = d.ruheKurveOut[0] + (rest ? 0 : d.poseKurveOut[0]);
        p.curveOutZ = d.ruheKurveOut[1] + (rest ? 0 : d.poseKurveOut[1]);

        /* Griff- und Kurveneinstellungen auswerten */
        if (d.skaliertEasing)
        {
            // Only the Y component (index 1) scales easing and curves. It is read after the pose
            // multiplication but before the handle scales are applied.
            p.ease1 *= p.scaleIn[1];
            p.curveInX *= p.scaleIn[1];
            p.curveInZ *= p.scaleIn[1];
            p.ease2 *= p.scaleOut[1];
            p.curveOutX *= p.scaleOut[1];
            p.curveOutZ *= p.scaleOut[1];
        }

        // Each axis has its own handle flag. prevScale and nextScale need at least three entries.
        for (int i = 0; i < 3; i++)
        {
            if (d.griffSkala[0][i]) p.scaleIn[i] *= prevScale[i];

            if (d.griffSkala[1][i]) p.scaleOut[i] *= nextScale[i];
        }

        // Easing and curve take the handle's Y scale on top of the bone's own Y scale applied
        // above.
        if (d.griffEase[0])
        {
            p.ease1 *= prevScale[1];
            p.curveInX *= prevScale[1];
            p.curveInZ *= prevScale[1];
        }

        if (d.griffEase[1])
        {
            p.ease2 *= nextScale[1];
            p.curveOutX *= nextScale[1];
            p.curveOutZ *= nextScale[1];
        }
    }

}
