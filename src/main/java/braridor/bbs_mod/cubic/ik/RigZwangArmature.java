/*
 * Blends a transform matrix from several weighted bones, as an armature constraint does. armature
 * walks the target bones and scales each weight by an optional envelope falloff. It splits a
 * B-Bone's weight over two segments and hands each contribution to armatureSummand.
 * armatureSummand accumulates either into a dual quaternion or into a 16-float matrix sum. The
 * total weight then normalizes the blend, and the result premultiplies the owner matrix cob in
 * place.
 */
package braridor.bbs_mod.cubic.ik;

import java.util.List;

import braridor.bbs_mod.bobj.BOBJBasisMathe;
import braridor.bbs_mod.bobj.BOBJBone;

/**
 * Armature-Zwang (Dual-Quaternion- oder Durchschnittsmatrix-Mischung).
 */
public final class RigZwangArmature
{
    private RigZwangArmature()
    {}

    public static void armature(float[] cob, List<BOBJBone> ziele, float[] gewichte, RigRahmen rahmen,
        boolean quaternion, boolean huellen, float[] eigenKopf)
    {
        float[] sum = new float[16];
        RigDualQuat dq = quaternion ? new RigDualQuat() : null;
        float weight = 0.0F;
        // The owner head is moved into the frame's object space by the inverse world matrix.
        // Envelope and B-Bone segment lookups use this point co, while the untransformed eigenKopf
        // serves as the dual quaternion pivot.
        float[] iobmat = RigMathe.invertiert(rahmen.welt);
        float[] co = RigMathe.punkt(iobmat, eigenKopf);

        for (int i = 0; i < ziele.size(); i++) {
            float w = gewichte[i];

            // A weight at or below zero skips the bone before any matrix work. The check repeats
            // after the envelope factor, which may reduce the weight to zero.
            if (w <= 0.0F) {
                continue;
            }

            BOBJBone pchan = ziele.get(i);

            if (pchan == null) {
                return;
            }

            float[] armMat = rahmen.armMat(pchan);

            if (huellen || pchan.huelleMult) {
                float[] huelle = pchan.huelle;
                float[] kopf = RigMathe.ort(armMat);
                // The tail is the head plus the bone matrix's second column (its Y axis) times the
                // rest length. Missing envelope data passes zeros to the falloff.
                float[] schwanz = RigVektor.summe(kopf, RigVektor.mal(RigMathe.spalte(armMat, 1), pchan.restLength));

                w *= RigVektor.huellenFaktor(co, kopf, schwanz, huelle == null ? 0.0F : huelle[0],
                    huelle == null ? 0.0F : huelle[1], huelle == null ? 0.0F : huelle[2]);
            }

            if (w <= 0.0F) {
                continue;
            }

            if (pchan.bbone != null && pchan.bbone.aktiv()) {
                /* B-Bone: zwischen den beiden Segmenten um den Punkt mischen. */
                int[] index = new int[1];
                float[] blend = new float[1];

                // segmentIndex fills the one-element arrays with the segment index and the
                // fraction toward the next segment, and the weight is split by that fraction: w =
                // 1 and blend 0.25 give 0.75 and 0.25. The deformation matrices are read one slot
                // after the rest matrices of the same segment.
                RigBBone.segmentIndex(pchan, co, index, blend);

                float[][] mats = pchan.bbone.verformMatrizen;
                float[][] rest = pchan.bbone.ruheMatrizen;

                armatureSummand(sum, dq, rahmen, iobmat,
                    RigMathe.mul(armMat, rest[index[0]]), mats[index[0] + 1], eigenKopf, w * (1.0F - blend[0]));
                armatureSummand(sum, dq, rahmen, iobmat,
                    RigMathe.mul(armMat, rest[index[0] + 1]), mats[index[0] + 2], eigenKopf, w * blend[0]);
            } else {
                /* Posematrix relativ zur Ruhematrix des Knochens. */
                float[] chanMat = RigMathe.mul(rahmen.poseMat(pchan), RigMathe.invertiert(armMat));

                // For a plain bone the contribution is the pose matrix times the inverted rest
                // matrix, with the rest matrix armMat as base.
                armatureSummand(sum, dq, rahmen, iobmat, armMat, chanMat, eigenKopf, w);
            }

            weight += w;
        }

        // With no usable weight, cob stays unchanged.
        if (weight <= 0.0F) {
            return;
        }

        float[] gesamt;

        if (dq != null) {
            dq.normalisiere(weight);
            gesamt = dq.zuMatrix();
        } else {
            gesamt = new float[16];

            // Matrix mode divides the weighted sum by the total weight, e.g. weights 1 and 3 give
            // (m1 + 3·m2) / 4.
            for (int k = 0; k < 16; k++) {
                gesamt[k] = sum[k] / weight;
            }
        }

        /* Gemischte Matrix auf die Besitzermatrix anwenden. */
        System.arraycopy(RigMathe.mul(gesamt, cob), 0, cob, 0, 16);
    }

    /**
     * Ein gewichteter Beitrag eines Knochens: als Dual-Quaternion relativ zur
     * orthogonalisierten Basismatrix oder als gewichtete Matrixsumme.
     */
    static void armatureSummand(float[] sum, RigDualQuat dq, RigRahmen rahmen, float[] iobmat,
        float[] basemat, float[] bonemat, float[] pivot, float weight)
    {
        // A zero weight adds nothing and skips the matrix products.
        if (weight == 0.0F) {
            return;
        }

        // The bone matrix is conjugated into object space: world times bonemat times inverse
        // world.
        float[] mat = RigMathe.mul(RigMathe.mul(rahmen.welt, bonemat), iobmat);

        if (dq != null) {
            float[] basematWelt = RigMathe.mul(rahmen.welt, basemat);

            // Dual quaternion mode first removes shear from the world base matrix about Y, so the
            // quaternion is built from an orthogonal base.
            BOBJBasisMathe.orthogonalisiereUmY(basematWelt, true);

            dq.addiereMitPivot(RigDualQuat.aus(basematWelt, mat), pivot, weight, true);
        } else {
            for (int k = 0; k < 16; k++) {
                sum[k] += mat[k] * weight;
            }
        }
    }
}
