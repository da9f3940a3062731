/*
 * Stretches an owner matrix along its Y column to reach the target, scales X and Z by a bulge
 * factor, and rebuilds the frame according to keep_axis. The first call stores the current
 * distance as rest_length in the MapType, and later calls compare against it. The columns are
 * normalized first, their sizes are adjusted, and skaliere restores them at the end.
 */
package braridor.bbs_mod.cubic.ik;

import braridor.bbs_mod.bobj.BOBJBasisMathe;
import braridor.bbs_mod.bobj.BOBJBone;
import braridor.bbs_mod.data.types.MapType;

/**
 * Stretch To: streckt oder staucht die Y-Achse zwischen Ursprung und Ziel.
 */
public final class RigZwangStreck
{
    private RigZwangStreck()
    {}

    public static void stretchTo(float[] cob, RigZwangBasis.Ziel ziel, MapType c, BOBJBone besitzer)
    {
        String plane = RigZwangBasis.text(c, "keep_axis", null, "SWING_Y");

        /* nur SWING_Y orthogonalisiert die Basis um die Y-Achse */
        if ("SWING_Y".equals(plane))
        {
            BOBJBasisMathe.orthogonalisiereUmY(cob, false);
        }

        float[] size = RigMathe.normalisiere(cob);
        float[] xx = RigMathe.spalte(cob, 0);
        float[] zz = RigMathe.spalte(cob, 2);
        float[] vec = RigVektor.differenz(RigMathe.ort(ziel.matrix()), RigMathe.ort(cob));
        // The returned length becomes dist, which the next step measures in units of the owner's Y
        // size.
        float dist = RigVektor.normalisiereV(vec);

        /* ohne vorhandene Y-Achse ist zwischen Ursprung und Ziel kein Streckungsfaktor definiert */
        dist = size[1] == 0F ? 0F : dist / size[1];

        float orglength = RigZwangBasis.zahl(c, "rest_length", "ruhe_laenge", 0F);

        // A missing or zero rest_length is replaced by the current distance and written back, so
        // the first call yields a Y scale of 1.
        if (orglength == 0F)
        {
            orglength = dist;
            RigZwangBasis.merke(c, "rest_length", "ruhe_laenge", dist);
        }

        if (orglength == 0F)
        {
            return;
        }

        float[] scale = new float[3];

        scale[1] = dist / orglength;

        // Example: rest length 2, distance 4 and exponent 1 give a Y scale of 2 and a bulge of
        // 0.5. In the default mode X and Z then get sqrt(0.5) ≈ 0.707, so the product stays 1.
        float bulge = (float) Math.pow(orglength / dist, RigZwangBasis.zahl(c, "bulge", "wulst", 1F));

        // bulge_smooth blends from a hard clamp at 0 to an atan curve at 1. Example: with max 2
        // and bulge 3, smooth 0 gives 2 and smooth 1 gives 1 + atan(2)/(π/2) ≈ 1.70.
        if (bulge > 1F && RigZwangBasis.flag(c, "use_bulge_max", null, false))
        {
            float bulgeMax = Math.max(RigZwangBasis.zahl(c, "bulge_max", null, 1F), 1F);
            float hard = Math.min(bulge, bulgeMax);
            float range = bulgeMax - 1F;
            float scaleFac = range > 0F ? 1F / range : 0F;
            float soft = 1F + range * (float) Math.atan((bulge - 1F) * scaleFac) / (float) (Math.PI / 2D);
            float smooth = RigZwangBasis.zahl(c, "bulge_smooth", null, 0F);

            bulge = soft + (hard - soft) * (1F - smooth);
        }

        // The minimum mirrors this for shrinking, with bulge_min limited to 0–1.
        if (bulge < 1F && RigZwangBasis.flag(c, "use_bulge_min", null, false))
        {
            float bulgeMin = Math.max(0F, Math.min(1F, RigZwangBasis.zahl(c, "bulge_min", null, 1F)));
            float hard = Math.max(bulge, bulgeMin);
            float range = 1F - bulgeMin;
            float scaleFac = range > 0F ? 1F / range : 0F;
            float soft = 1F - range * (float) Math.atan((1F - bulge) * scaleFac) / (float) (Math.PI / 2D);
            float smooth = RigZwangBasis.zahl(c, "bulge_smooth", null, 0F);

            bulge = soft + (hard - soft) * (1F - smooth);
        }

        // VOLUME_XZX and any unknown mode put the square root of bulge on both X and Z.
        switch (RigZwangBasis.text(c, "volume", "volumen", "VOLUME_XZX"))
        {
            case "VOLUME_X" ->
            {
                scale[0] = bulge;
                scale[2] = 1F;
            }
            case "VOLUME_Z" ->
            {
                scale[0] = 1F;
                scale[2] = bulge;
            }
            case "NO_VOLUME" ->
            {
                scale[0] = 1F;
                scale[2] = 1F;
            }
            default ->
            {
                scale[0] = (float) Math.sqrt(bulge);
                scale[2] = scale[0];
            }
        }

        for (int i = 0; i < 3; i++)
        {
            size[i] *= scale[i];
        }

        switch (plane)
        {
            // Z is made perpendicular to the old X and the target direction, so the old X stays in
            // the new XY plane.
            case "PLANE_X" ->
            {
                /* Basis aus der bisherigen X-Achse aufbauen */
                RigMathe.setzeSpalte(cob, 1, vec);

                float[] orth = RigVektor.einheitsvektor(RigVektor.kreuz(xx, vec));

                RigMathe.setzeSpalte(cob, 2, orth);
                RigMathe.setzeSpalte(cob, 0, RigVektor.einheitsvektor(RigVektor.kreuz(vec, orth)));
            }
            // The old Z stays in the new YZ plane, and X is the negated cross product.
            case "PLANE_Z" ->
            {
                /* Basis aus der bisherigen Z-Achse aufbauen */
                RigMathe.setzeSpalte(cob, 1, vec);

                float[] orth = RigVektor.einheitsvektor(RigVektor.kreuz(zz, vec));

                RigMathe.setzeSpalte(cob, 0, RigVektor.mal(orth, -1F));
                RigMathe.setzeSpalte(cob, 2, RigVektor.einheitsvektor(RigVektor.kreuz(vec, orth)));
            }
            default ->
            {
                /* SWING_Y: Y-Achse frei drehen */
                RigZwangSpur.dampedTrackTransform(cob, vec, 1);
            }
        }

        // The adjusted column sizes are put back onto the rebuilt unit frame.
        RigMathe.skaliere(cob, size);
    }
}
