/*
 * Finds the matrix of a constraint target and the custom space matrix used with it. zielMatrix
 * takes the target bone's pose matrix from the frame and picks a point along the bone, or along
 * its bbone segments, according to headTail. It converts the result to world space through the
 * frame and then uses RigRaum.wandle to go from WORLD into the requested space. eigenRaum supplies
 * the custom space matrix that zielMatrix receives as eigenRaum.
 */
package braridor.bbs_mod.cubic.ik;

import braridor.bbs_mod.bobj.BOBJArmature;
import braridor.bbs_mod.bobj.BOBJBone;
import braridor.bbs_mod.data.types.MapType;

public final class RigZiel
{
    private RigZiel()
    {}

    /**
     * Zielmatrix im gewuenschten Raum; head_tail waehlt den Punkt zwischen Kopf und
     * Schwanz, bei BBones entlang der Segmente. Ohne Ziel gilt die Weltmatrix.
     */
    public static float[] zielMatrix(RigRahmen rahmen, BOBJBone ziel, BOBJBone besitzer, float[] eigenRaum, String raum, float headTail, boolean bboneForm, boolean bboneVoll)
    {
        if (ziel == null)
        {
            // Without a target bone, a copy of the frame's world matrix is converted from WORLD.
            return RigRaum.wandle(rahmen, null, besitzer, eigenRaum, RigMathe.kopie(rahmen.welt), "WORLD", raum, false);
        }

        float[] pose = rahmen.poseMat(ziel);
        float[] welt;
        // The bbone path is taken only when the bone has active bbone data and bboneForm is set.
        boolean istBbone = ziel.bbone != null && ziel.bbone.aktiv() && bboneForm;

        // A headTail below 1e-6 keeps the head, i.e. the unchanged pose matrix, except in full
        // mode on an active bbone, which goes through the segments.
        if (headTail < 1.0e-6F && (!istBbone || !bboneVoll))
        {
            welt = rahmen.poseZuWelt(pose);
        }
        else if (istBbone)
        {
            int[] index = new int[1];
            float[] fac = new float[1];

            // The code reads segment matrices index and index+1, so the clamped index has to stay
            // below the last matrix.
            RigBBone.klemmeSegmentIndex(ziel.bbone.segmente, headTail, index, fac);

            float[][] bb = ziel.bbone.poseMatrizen;
            float[] tempmat;

            // Full mode multiplies the pose by the interpolated segment matrix (rotation, size and
            // location); otherwise only the segment location is blended and mapped through the
            // pose, which keeps the pose's rotation.
            if (bboneVoll)
            {
                tempmat = RigMathe.mul(pose, RigZerlegung.interpoliere(bb[index[0]], bb[index[0] + 1], fac[0]));
            }
            else
            {
                float[] loc = RigVektor.mischeV(RigMathe.ort(bb[index[0]]), RigMathe.ort(bb[index[0] + 1]), fac[0]);

                tempmat = RigMathe.kopie(pose);

                RigMathe.setzeOrt(tempmat, RigMathe.punkt(pose, loc));
            }

            welt = rahmen.poseZuWelt(tempmat);
        }
        else
        {
            // Tail is head plus the pose's second column times restLength; e.g. head (0,0,0),
            // column (0,1,0), restLength 2 and headTail 0.5 give (0,1,0). The column is not
            // normalized, so a scaled pose lengthens the bone.
            float[] kopf = RigMathe.ort(pose);
            float[] schwanz = RigVektor.summe(kopf, RigVektor.mal(RigMathe.spalte(pose, 1), ziel.restLength));

            float[] tempmat = RigMathe.kopie(pose);

            RigMathe.setzeOrt(tempmat, RigVektor.mischeV(kopf, schwanz, headTail));

            welt = rahmen.poseZuWelt(tempmat);
        }

        return RigRaum.wandle(rahmen, ziel, besitzer, eigenRaum, welt, "WORLD", raum, false);
    }

    /**
     * Matrix des eigenen Raums, wenn ein Raum CUSTOM ist: Weltmatrix von `raum_bone`,
     * sonst die Objektmatrix bei gesetztem space_object oder die Einheitsmatrix.
     * Ohne CUSTOM-Raum null.
     */
    public static float[] eigenRaum(RigRahmen rahmen, BOBJArmature armature, MapType c)
    {
        // Returns null unless raum_o or raum_z is CUSTOM.
        if (!"CUSTOM".equals(c.getString("raum_o", "")) && !"CUSTOM".equals(c.getString("raum_z", "")))
        {
            return null;
        }

        String rb = c.getString("raum_bone", "");
        // A raum_bone name missing from the armature falls through to the object or identity case.
        if (rb != null && !rb.isEmpty())
        {
            BOBJBone b = armature.bones.get(rb);
            if (b != null)
            {
                return rahmen.weltMat(b);
            }
        }

        MapType rna = c.has("rna") ? c.getMap("rna") : null;
        String objekt = rna == null ? null : rna.getString("space_object");

        // A set space_object gives a copy of the frame's world matrix; otherwise the identity is
        // used.
        return objekt != null && !objekt.isEmpty() ? RigMathe.kopie(rahmen.welt) : RigMathe.einheit();
    }
}
