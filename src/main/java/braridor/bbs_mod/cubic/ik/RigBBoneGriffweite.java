/*
 * Turns the local handle targets in a Param into two handle vectors, written into the caller's h1
 * and h2 arrays, and returns the start and end roll. Each handle is offset and normalised with a
 * fallback direction, then given a roll from its handle matrix. It is next scaled by its ease
 * times a circle-based length and finally shifted by the curve offsets.
 */
package braridor.bbs_mod.cubic.ik;

/**
 * Griffvektoren und Rollwinkel aus den Griffparametern berechnen.
 */
public final class RigBBoneGriffweite
{
    private RigBBoneGriffweite()
    {}

    static float[] griffeBerechnen(RigBBoneParam.Param param, float[] h1, float[] h2)
    {
        float length = param.length;
        // epsilon comes from the unscaled length, so length 2 gives 2e-5 before the y scale is
        // applied below.
        float epsilon = 1e-5F * length;
        float roll1 = 0.0F;
        float roll2 = 0.0F;

        if (param.doScale)
        {
            length *= param.scale[1];
        }

        if (param.usePrev)
        {
            System.arraycopy(param.prevH, 0, h1, 0, 3);

            if (param.prevBbone)
            {
                h1[1] -= length;
            }

            /* Zu kurzer Griff: Standardrichtung entlang der y-Achse */
            if (RigVektor.normalisiereV(h1) < epsilon)
            {
                h1[0] = 0.0F;
                h1[1] = -1.0F;
                h1[2] = 0.0F;
            }

            /* Startgriff umkehren */
            h1[0] = -h1[0];
            h1[1] = -h1[1];
            h1[2] = -h1[2];

            /* Roll nur, wenn der Startgriff kein B-Bone ist */
            if (!param.prevBbone)
            {
                roll1 = RigAchse.rollAusMatrix(RigMathe.drei(param.prevMat), h1);
            }
        }
        else
        {
            /* Ohne Startgriff: entlang der y-Achse */
            h1[0] = 0.0F;
            h1[1] = 1.0F;
            h1[2] = 0.0F;
        }

        if (param.useNext)
        {
            System.arraycopy(param.nextH, 0, h2, 0, 3);

            if (!param.nextBbone)
            {
                // End targets are made relative to the own tail at length along y, unless the end
                // handle is a B-bone.
                h2[1] -= length;
            }

            if (RigVektor.normalisiereV(h2) < epsilon)
            {
                h2[0] = 0.0F;
                h2[1] = 1.0F;
                h2[2] = 0.0F;
            }

            roll2 = RigAchse.rollAusMatrix(RigMathe.drei(param.nextMat), h2);
        }
        else
        {
            h2[0] = 0.0F;
            h2[1] = 1.0F;
            h2[2] = 0.0F;
        }

        // A tangent factor of 0.75 makes circle equal to length. h2 is scaled negatively so that
        // it points back from the tail.
        float circle = length * (RigVektor.kreisTangentenFaktor(h1, h2) / 0.75F);
        float hlength1 = param.ease1 * circle;
        float hlength2 = param.ease2 * circle;

        for (int i = 0; i < 3; i++)
        {
            h1[i] *= hlength1;
            h2[i] *= -hlength2;
        }

        roll1 += param.roll1;
        roll2 += param.roll2;

        /* Kurvenversatz, bei Skalierung mitskaliert */
        float xs = param.doScale ? param.scale[0] : 1.0F;
        float zs = param.doScale ? param.scale[2] : 1.0F;

        h1[0] += param.curveInX * xs;
        h1[2] += param.curveInZ * zs;
        h2[0] += param.curveOutX * xs;
        h2[2] += param.curveOutZ * zs;

        return new float[] {roll1, roll2};
    }
}
