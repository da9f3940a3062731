/*
 * Copies location, rotation, scale or whole transforms from a target matrix into the owner matrix
 * cob, overwriting cob in place. Per-axis use flags default to true and invert flags to false,
 * read through RigZwangBasis. Rotation and scale work on decomposed parts. Rotation goes through
 * Euler angles chosen near the owner's own, and scale rescales the axis columns. copyTransforms
 * combines full matrices by a mix mode.
 */
package braridor.bbs_mod.cubic.ik;

import braridor.bbs_mod.bobj.BOBJBasisMathe;
import braridor.bbs_mod.data.types.MapType;

/**
 * Zwänge zum Kopieren von Position, Orientierung, Maßstab und Transformationen.
 */
public final class RigZwangKopie
{
    private RigZwangKopie()
    {}

    public static void copyLocation(float[] cob, RigZwangBasis.Ziel ziel, MapType config)
    {
        // With offset enabled, the owner's own location is added after copying; without it, the
        // offset is a zero vector.
        float[] offset = RigZwangBasis.flag(config, "use_offset", "versatz", false)
            ? RigMathe.ort(cob)
            : new float[3];
        String[] achsen = {"x", "y", "z"};
        for (int i = 0; i < 3; i++)
        {
            if (RigZwangBasis.flag(config, "use_" + achsen[i], "nutz_" + achsen[i], true))
            {
                float v = ziel.matrix()[12 + i];

                // Inversion applies to the target value before the offset is added.
                if (RigZwangBasis.flag(config, "invert_" + achsen[i], "inv_" + achsen[i], false))
                {
                    v = -v;
                }

                cob[12 + i] = v + offset[i];
            }
        }
    }

    public static void copyRotation(float[] cob, RigZwangBasis.Ziel ziel, MapType config, RigZwangBasis.Besitzer besitzer)
    {
        float[] oldrot = new float[9];
        float[] size = new float[3];
        // zerlege returns the location and fills the rotation and size arrays, which are reused to
        // rebuild cob at the end.
        float[] loc = RigZerlegung.zerlege(cob, oldrot, size);
        String rotOrder = RigZwangBasis.ordnung(config, "euler_order", besitzer);
        float[] obeul = RigZerlegung.euler(cob, rotOrder);
        float[] mat = RigMathe.kopie(ziel.matrix());

        // The target matrix is orthogonalized about Y before its angles are taken, and eulerNahe
        // receives the owner's angles obeul as the reference.
        BOBJBasisMathe.orthogonalisiereUmY(mat, true);

        float[] eul = RigZerlegung.eulerNahe(mat, obeul, rotOrder);
        String mix = RigZwangBasis.text(config, "mix_mode", "mischung", "REPLACE");
        boolean legacyOffset = "OFFSET".equals(mix);
        // In REPLACE and OFFSET modes a disabled axis keeps the owner's angle. In the other modes
        // it becomes zero, since those modes combine with the owner's rotation later.
        float[] defeul = legacyOffset || "REPLACE".equals(mix) ? obeul.clone() : new float[3];
        String[] achsen = {"x", "y", "z"};

        for (int i = 0; i < 3; i++)
        {
            if (!RigZwangBasis.flag(config, "use_" + achsen[i], "nutz_" + achsen[i], true))
            {
                eul[i] = defeul[i];

                continue;
            }

            if (legacyOffset)
            {
                /* Alter Versatzmodus: Achse um den eigenen Winkel weiterdrehen. */
                RigEuler.drehen(eul, rotOrder, i, obeul[i]);
            }

            // Inversion comes after the legacy offset rotation.
            if (RigZwangBasis.flag(config, "invert_" + achsen[i], "inv_" + achsen[i], false))
            {
                eul[i] = -eul[i];
            }
        }

        // ADD sums the angles. BEFORE and AFTER instead multiply the new rotation matrix with the
        // old one, on the left or on the right.
        if ("ADD".equals(mix))
        {
            for (int i = 0; i < 3; i++) eul[i] += obeul[i];
        }

        RigEuler.vertraeglich(eul, obeul);

        float[] newrot = RigEuler.zuMatrix(eul, rotOrder);

        if ("BEFORE".equals(mix))
        {
            newrot = RigMatrix3.mul3(newrot, oldrot);
        }
        else if ("AFTER".equals(mix))
        {
            newrot = RigMatrix3.mul3(oldrot, newrot);
        }

        // The original location and size are reused, so only the rotation changes.
        System.arraycopy(RigZerlegung.zusammen(loc, newrot, size), 0, cob, 0, 16);
    }

    /**
     * Übernimmt den Maßstab des Ziels (optional uniform), potenziert ihn und
     * verrechnet ihn bei Versatz multiplikativ oder additiv mit dem eigenen.
     */
    public static void copyScale(float[] cob, RigZwangBasis.Ziel ziel, MapType config)
    {
        float[] obsize = RigMathe.groesse(cob);
        boolean[] nutz =
        {
            RigZwangBasis.flag(config, "use_x", "nutz_x", true),
            RigZwangBasis.flag(config, "use_y", "nutz_y", true),
            RigZwangBasis.flag(config, "use_z", "nutz_z", true)
        };
        boolean uniform = RigZwangBasis.flag(config, "use_make_uniform", "uniform", false);
        float[] size;

        if (uniform)
        {
            float total = 1.0F;

            // With all axes used, the absolute volume gives the total. Otherwise the chosen axis
            // scales are multiplied: scales 2, 1, 4 with only x and z used give 8, and its cube
            // root 2 becomes every axis.
            if (nutz[0] && nutz[1] && nutz[2])
            {
                total = Math.abs(RigMathe.volumen(ziel.matrix()));
            }
            else
            {
                float[] skalen = RigMathe.groesse(ziel.matrix());
                for (int i = 0; i < 3; i++)
                {
                    total *= nutz[i] ? skalen[i] : 1.0F;
                }
            }

            float cb = (float) Math.cbrt(total);

            size = new float[]{cb, cb, cb};
        }
        else
        {
            size = RigMathe.groesse(ziel.matrix());
        }

        float power = RigZwangBasis.zahl(config, "power", "potenz", 1.0F);

        for (int i = 0; i < 3; i++)
        {
            // Power is applied per axis after the uniform step.
            size[i] = (float) Math.pow(size[i], power);
        }

        if (RigZwangBasis.flag(config, "use_offset", "versatz", false))
        {
            boolean multiply = !RigZwangBasis.flag(config, "use_add", "addieren", false);

            for (int i = 0; i < 3; i++)
            {
                // The additive offset subtracts 1 so unit scales add neutrally, e.g. target 2 and
                // own 3 give 4, where multiplying gives 6.
                size[i] = multiply ? size[i] * obsize[i] : size[i] + obsize[i] - 1;
            }
        }

        for (int i = 0; i < 3; i++)
        {
            // Uniform scaling applies to all axes, even those with their flag off. Zero-length
            // axes are skipped.
            if ((nutz[i] || uniform) && obsize[i] != 0)
            {
                float faktor = size[i] / obsize[i];

                cob[i * 4] *= faktor;
                cob[i * 4 + 1] *= faktor;
                cob[i * 4 + 2] *= faktor;
            }
        }
    }

    public static void copyTransforms(float[] cob, float[] zielMatrix, String mix, boolean scherungRaus)
    {
        float[] target = RigMathe.kopie(zielMatrix);

        if (scherungRaus)
        {
            BOBJBasisMathe.orthogonalisiereUmY(target, false);
        }

        float[] ergebnis;

        // A null mode counts as REPLACE, and unknown modes also replace cob with the target. The
        // FULL modes multiply whole matrices, while the others use the aligned or split products.
        // BEFORE puts the target on the left and AFTER puts it on the right.
        switch (mix == null ? "REPLACE" : mix)
        {
            case "BEFORE_FULL":
                ergebnis = RigMathe.mul(target, cob); break;
            case "AFTER_FULL":
                ergebnis = RigMathe.mul(cob, target); break;
            case "BEFORE":
                ergebnis = RigZerlegung.mulAusgerichtet(target, cob); break;
            case "AFTER":
                ergebnis = RigZerlegung.mulAusgerichtet(cob, target); break;
            case "BEFORE_SPLIT":
                ergebnis = RigZerlegung.mulGetrennt(target, cob); break;
            case "AFTER_SPLIT":
                ergebnis = RigZerlegung.mulGetrennt(cob, target); break;
            default:
                ergebnis = target;
        }

        System.arraycopy(ergebnis, 0, cob, 0, 16);
    }

}
