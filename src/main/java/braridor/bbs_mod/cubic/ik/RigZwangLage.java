/*
 * Applies four rig constraints that rewrite a 16-float matrix cob in place, with translation in
 * slots 12 to 14 and axis columns starting at slots 0, 4 and 8. Each method reads its settings
 * from the MapType through RigZwangBasis, with fixed defaults for absent keys. childOf, floor and
 * pivot read the target matrix from ziel, and only pivot accepts a null ziel.
 */
package braridor.bbs_mod.cubic.ik;

import braridor.bbs_mod.data.types.MapType;

/**
 * Zwänge, die Ortslage, Volumen oder einen Drehbereich verändern: ChildOf, MaintainVolume, Floor
 * und Pivot.
 */
public final class RigZwangLage
{
    private RigZwangLage()
    {}

    /* *** Kind von *** */

    public static void childOf(float[] cob, RigZwangBasis.Ziel ziel, MapType c, RigZwangBasis.Besitzer besitzer)
    {
        final String[] achse = {"x", "y", "z"};
        final boolean[] loc = new boolean[3];
        final boolean[] rot = new boolean[3];
        final boolean[] sca = new boolean[3];

        // alle stays true only if all nine location, rotation and scale switches are on, and a
        // missing key counts as on.
        boolean alle = true;

        for (int i = 0; i < 3; i++)
        {
            loc[i] = RigZwangBasis.flag(c, "use_location_" + achse[i], null, true);
            rot[i] = RigZwangBasis.flag(c, "use_rotation_" + achse[i], null, true);
            sca[i] = RigZwangBasis.flag(c, "use_scale_" + achse[i], null, true);

            alle &= loc[i] && rot[i] && sca[i];
        }

        float[] invmat = RigZwangBasis.matrix(c, "inverse_matrix");
        float[] parmat;
        float[] inverse;

        // With every channel enabled, the target matrix and the stored inverse_matrix are used as
        // they are, without decomposition.
        if (alle)
        {
            parmat = RigMathe.kopie(ziel.matrix());
            inverse = invmat;
        }
        else
        {
            // Both matrices are split into location, Euler angles and scale so that a disabled
            // channel can be dropped from both before rebuilding. The target uses its own rotation
            // order and the inverse uses the owner's.
            float[] l = RigMathe.ort(ziel.matrix());
            float[] e = RigZerlegung.euler(ziel.matrix(), ziel.rotOrder());
            float[] s = RigMathe.groesse(ziel.matrix());
            float[] lo = RigMathe.ort(invmat);
            float[] eo = RigZerlegung.euler(invmat, besitzer.rotOrder());
            float[] so = RigMathe.groesse(invmat);

            for (int i = 0; i < 3; i++)
            {
                if (!loc[i])
                {
                    lo[i] = 0F;
                    l[i] = 0F;
                }

                if (!rot[i])
                {
                    eo[i] = 0F;
                    e[i] = 0F;
                }

                if (!sca[i])
                {
                    // The neutral value for scale is 1, because 0 would collapse that axis.
                    so[i] = 1F;
                    s[i] = 1F;
                }
            }

            parmat = RigZerlegung.zusammenEuler(l, e, s, ziel.rotOrder());
            inverse = RigZerlegung.zusammenEuler(lo, eo, so, besitzer.rotOrder());
        }

        float[] orig = RigMathe.kopie(cob);
        // The result is parmat × inverse × orig, and orig keeps the incoming values for the
        // restore loop below.
        float[] r = RigMathe.mul(RigMathe.mul(parmat, inverse), orig);

        // Parent rotation and scale can still move a disabled location axis during the product, so
        // that component is reset to its incoming value.
        for (int i = 0; i < 3; i++)
        {
            if (!loc[i])
            {
                r[12 + i] = orig[12 + i];
            }
        }

        System.arraycopy(r, 0, cob, 0, 16);
    }

    /* *** Volumen erhalten *** */

    public static void maintainVolume(float[] cob, MapType c)
    {
        float volume = RigZwangBasis.zahl(c, "volume", null, 1F);
        float[] obsize = RigMathe.groesse(cob);
        // The SAMEVOL_ prefix is removed before the lookup, so the default SAMEVOL_Y is looked up
        // as Y.
        int frei = RigZwangBasis.spurIndex(RigZwangBasis.text(c, "free_axis", null, "SAMEVOL_Y").replace("SAMEVOL_", ""));
        final float total;

        switch (RigZwangBasis.text(c, "mode", null, "STRICT"))
        {
            case "UNIFORM" -> total = obsize[frei] * obsize[frei] * obsize[frei];
            case "SINGLE_AXIS" -> total = obsize[frei];
            default -> total = obsize[0] * obsize[1] * obsize[2];
        }

        // Example in STRICT mode with volume 1, sizes 2, 1, 1 and free axis Y: total is 2 and fac
        // = sqrt(0.5) ≈ 0.707. X and Z become 1.414 and 0.707, and their product with Y is 1
        // again. A total of 0 leaves the matrix unchanged.
        float fac = total != 0F ? (float) Math.sqrt(volume / total) : 1F;

        for (int i = 0; i < 3; i++)
        {
            // Only the two non-free columns are scaled, so the size product changes by fac², and
            // the translation slots stay as they are.
            if (i != frei)
            {
                cob[i * 4] *= fac;
                cob[i * 4 + 1] *= fac;
                cob[i * 4 + 2] *= fac;
            }
        }
    }

    /* *** Boden: Objekt über einer Ebene halten *** */

    public static void floor(float[] cob, RigZwangBasis.Ziel ziel, MapType c)
    {
        float[] obmat = RigMathe.kopie(cob);
        float[] tarmat = RigMathe.kopie(ziel.matrix());
        boolean rotation = RigZwangBasis.flag(c, "use_rotation", null, false);

        // With use_rotation the test runs in the target's frame: the object is expressed relative
        // to the target, and the target becomes identity at the origin.
        if (rotation)
        {
            obmat = RigMathe.mul(RigMathe.invertiert(tarmat), obmat);
            tarmat = RigMathe.einheit();
        }

        int flag = RigZwangBasis.spurIndex(RigZwangBasis.text(c, "floor_location", null, "FLOOR_Z"));
        int index = flag % 3;
        float offset = RigZwangBasis.zahl(c, "offset", null, 0F);
        final float val1;
        final float val2;

        // Flags below 3 keep the object at or above target plus offset, and higher flags keep it
        // at or below. Example: with target 0, offset 0.5 and object 0.2, val1 0 > val2 -0.3, so
        // the object moves to 0.5.
        if (flag < 3)
        {
            val1 = tarmat[12 + index];
            val2 = obmat[12 + index] - offset;
        }
        else
        {
            val2 = tarmat[12 + index];
            val1 = obmat[12 + index] - offset;
        }

        if (val1 > val2)
        {
            obmat[12 + index] = tarmat[12 + index] + offset;

            // In local mode the clamped matrix is mapped back through the target and replaces all
            // of cob; otherwise only the translation is written.
            if (rotation)
            {
                System.arraycopy(RigMathe.mul(ziel.matrix(), obmat), 0, cob, 0, 16);
            }
            else
            {
                RigMathe.setzeOrt(cob, RigMathe.ort(obmat));
            }
        }
    }

    /* *** Pivot *** */

    public static void pivot(float[] cob, RigZwangBasis.Ziel ziel, MapType c, RigZwangBasis.Besitzer besitzer)
    {
        /* nur aktiv, wenn die Rotation innerhalb des Bereichs ist */
        String range = RigZwangBasis.text(c, "rotation_range", null, "ALWAYS_ACTIVE");

        // The last letter X, Y or Z picks the Euler angle. Names starting with N skip the
        // constraint while that angle is positive, and the others skip it while the angle is
        // negative.
        if (!"ALWAYS_ACTIVE".equals(range))
        {
            float[] rot = RigZerlegung.euler(cob, besitzer.rotOrder());
            boolean negativ = range.startsWith("N");
            int achse = range.charAt(range.length() - 1) - 'X';

            if (negativ ? rot[achse] > 0F : rot[achse] < 0F)
            {
                return;
            }
        }

        /* Pivot-Punkt bestimmen */
        float[] offset = RigZwangBasis.vektor(c, "offset", new float[3]);
        float[] pivot;

        // A target supplies the base point. Without one, use_relative_location decides whether
        // offset is relative to the owner's location or absolute.
        if (ziel != null)
        {
            pivot = RigVektor.summe(RigMathe.ort(ziel.matrix()), offset);
        }
        else if (RigZwangBasis.flag(c, "use_relative_location", null, true))
        {
            pivot = RigVektor.summe(RigMathe.ort(cob), offset);
        }
        else
        {
            pivot = offset.clone();
        }

        /* Rotationsachse bestimmen */
        float[] rotMat = RigMatrix3.normalisiere3(RigMathe.drei(cob));
        float[] aw = RigAchse.achseWinkel(RigQuaternion.quaternion3(rotMat));

        // For a nonzero angle, the pivot is shifted along the rotation axis into the plane through
        // the owner's location that is perpendicular to that axis.
        if (aw[3] != 0F)
        {
            float[] achse = {aw[0], aw[1], aw[2]};
            float[] vec = RigVektor.differenz(pivot, RigMathe.ort(cob));

            pivot = RigVektor.differenz(pivot, RigVektor.projiziere(vec, achse));
        }

        // The location is rotated about the pivot by the owner's own normalized rotation: pivot +
        // R·(location − pivot).
        float[] vec = RigMatrix3.mul3v(rotMat, RigVektor.differenz(RigMathe.ort(cob), pivot));

        RigMathe.setzeOrt(cob, RigVektor.summe(pivot, vec));
    }
}
