/*
 * Saves an armature's per-bone pose into flat float arrays and per-bone object slots, then writes
 * it back fully, for every bone outside a dirty set, or only for masked transform channels.
 * capture checks the skinning matrices and then either builds a new snapshot or refills a
 * same-sized one through fuellen. Saved slots are addressed by a bone's position in orderedBones,
 * while skinning matrices, dirty bits and masks use its index, so the bone list must not change
 * between capture and restore. B-bone data goes through the nested BBoneState.
 */
package braridor.bbs_mod.bobj;

import java.util.BitSet;

import braridor.bbs_mod.utils.pose.Transform;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Saves and restores the pose state of an armature: bone matrices, skinning matrices,
 * transform channels, orientation, offset and B-bone state.
 */
public final class BOBJPoseSnapshot
{
    /** Per-bone storage of 16 floats each, in the order of {@link BOBJArmature#orderedBones}. */
    private final float[] mat;
    /**
     * Rest-side matrix (originMat) of each bone, 16 floats per bone at position * 16, laid out
     * like mat.
     */
    private final float[] origin;
    /**
     * Copy of armature.matrices[b.index], stored at the bone's ordered position rather than at its
     * index.
     */
    private final float[] skinMatrix;
    /**
     * Transform channels, 16 floats per bone: translate at 0-2, rotate at 3-5, scale at 6-8, pivot
     * at 9-11 and quat x, y, z, w at 12-15.
     */
    private final float[] channels;

    private final Transform.RotationMode[] modes;
    /**
     * A null orient, offset or bending slot records that the bone had no such value at capture
     * time.
     */
    private final Quaternionf[] orient;
    private final Vector3f[] offset;
    private final BBoneState[] bending;

    /**
     * Sizes every array for the current bone count and fills it at once, so a constructed snapshot
     * is always populated.
     */
    private BOBJPoseSnapshot(BOBJArmature armature)
    {
        int bones = armature.orderedBones.size();

        this.mat = new float[bones * 16];
        this.origin = new float[bones * 16];
        this.skinMatrix = new float[bones * 16];
        this.channels = new float[bones * 16];

        this.modes = new Transform.RotationMode[bones];
        this.orient = new Quaternionf[bones];
        this.offset = new Vector3f[bones];
        this.bending = new BBoneState[bones];

        this.fuellen(armature);
    }

    /**
     * Assumes the arrays fit the armature's bone count, which capture checks through modes.length
     * before reusing a snapshot. Quaternions, vectors and B-bone states already held are
     * overwritten in place, so a refill allocates only for slots that were null.
     */
    private BOBJPoseSnapshot fuellen(BOBJArmature armature)
    {
        int bones = armature.orderedBones.size();

        for (int i = 0; i < bones; i++)
        {
            BOBJBone b = armature.orderedBones.get(i);
            Transform t = b.transform;
            // Base offset into each 16-float block; for example, bone 2 occupies entries 32 to 47.
            int p = i * 16;

            b.mat.get(this.mat, p);
            b.originMat.get(this.origin, p);
            armature.matrices[b.index].get(this.skinMatrix, p);

            this.channels[p] = t.translate.x;
            this.channels[p + 1] = t.translate.y;
            this.channels[p + 2] = t.translate.z;
            this.channels[p + 3] = t.rotate.x;
            this.channels[p + 4] = t.rotate.y;
            this.channels[p + 5] = t.rotate.z;
            this.channels[p + 6] = t.scale.x;
            this.channels[p + 7] = t.scale.y;
            this.channels[p + 8] = t.scale.z;
            this.channels[p + 9] = t.pivot.x;
            this.channels[p + 10] = t.pivot.y;
            this.channels[p + 11] = t.pivot.z;
            this.channels[p + 12] = t.quat.x;
            this.channels[p + 13] = t.quat.y;
            this.channels[p + 14] = t.quat.z;
            this.channels[p + 15] = t.quat.w;

            this.modes[i] = t.rotationMode;
            // The values are copied rather than referenced, so later changes to the bone don't
            // alter the snapshot; a null source clears the slot.
            this.orient[i] = b.orient == null ? null : (this.orient[i] == null ? new Quaternionf(b.orient) : this.orient[i].set(b.orient));
            this.offset[i] = b.offset == null ? null : (this.offset[i] == null ? new Vector3f(b.offset) : this.offset[i].set(b.offset));
            this.bending[i] = b.bbone == null ? null : (this.bending[i] == null ? new BBoneState(b.bbone) : this.bending[i].fuellen(b.bbone));
        }

        return this;
    }

    /**
     * Saves the current pose state of {@code armature}, reusing {@code frei} if it has the same bone count.
     * Returns {@code null} if the armature's skinning matrices are missing or don't match the bone count.
     */
    static BOBJPoseSnapshot capture(BOBJArmature armature, BOBJPoseSnapshot frei)
    {
        // Both checks run before any allocation or refill, so a rejected capture leaves frei
        // unchanged.
        if (armature.matrices == null || armature.matrices.length != armature.orderedBones.size())
        {
            return null;
        }

        for (BOBJBone b : armature.orderedBones)
        {
            if (armature.matrices[b.index] == null)
            {
                return null;
            }
        }

        // A snapshot sized for another bone count can't be refilled, so a fresh one is allocated.
        if (frei == null || frei.modes.length != armature.orderedBones.size())
        {
            return new BOBJPoseSnapshot(armature);
        }

        return frei.fuellen(armature);
    }

    /**
     * Restores all saved states to {@code armature}, which is expected to have the same bones as at capture time.
     */
    void restore(BOBJArmature armature)
    {
        this.restoreExcept(armature, null);
    }

    /**
     * Like {@link #restore}, but skips every bone whose index bit is set in {@code dirty}.
     * Existing skinning matrices are reused instead of being allocated again.
     */
    public void restoreExcept(BOBJArmature armature, BitSet dirty)
    {
        for (int i = 0; i < armature.orderedBones.size(); i++)
        {
            BOBJBone b = armature.orderedBones.get(i);

            // dirty is indexed by bone index, not by position; a null set restores every bone.
            if (dirty != null && dirty.get(b.index))
            {
                continue;
            }

            Transform t = b.transform;
            int p = i * 16;

            b.mat.set(this.mat, p);
            b.originMat.set(this.origin, p);

            Matrix4f matrix = armature.matrices[b.index];

            // A null skinning matrix is recreated instead of left empty; the matrices array itself
            // must still exist.
            armature.matrices[b.index] = (matrix == null ? new Matrix4f() : matrix).set(this.skinMatrix, p);

            t.translate.set(this.channels[p], this.channels[p + 1], this.channels[p + 2]);
            t.rotate.set(this.channels[p + 3], this.channels[p + 4], this.channels[p + 5]);
            t.scale.set(this.channels[p + 6], this.channels[p + 7], this.channels[p + 8]);
            t.pivot.set(this.channels[p + 9], this.channels[p + 10], this.channels[p + 11]);
            t.quat.set(this.channels[p + 12], this.channels[p + 13], this.channels[p + 14], this.channels[p + 15]);
            t.rotationMode = this.modes[i];

            Quaternionf q = this.orient[i];

            // Restoring null removes the bone's value; otherwise the bone's own object is
            // overwritten or a new copy is made, so the snapshot's objects are never handed to the
            // bone.
            b.orient = q == null ? null : (b.orient == null ? new Quaternionf(q) : b.orient.set(q));

            Vector3f shift = this.offset[i];

            b.offset = shift == null ? null : (b.offset == null ? new Vector3f(shift) : b.offset.set(shift));

            // A bone that had no B-bone at capture keeps whatever B-bone it has now.
            if (this.bending[i] != null)
            {
                this.bending[i].restore(b.bbone);
            }
        }
    }

    /**
     * Restores only the transform channels selected per bone in {@code masks} (indexed by bone index).
     * Bits 0-2 select translate axes, bits 3-5 scale axes, bits 6-8 rotate axes and 0x200 the rotation mode.
     * A mask of zero leaves the bone untouched.
     */
    void restoreDrivenChannels(BOBJArmature armature, int[] masks)
    {
        for (int i = 0; i < armature.orderedBones.size(); i++)
        {
            BOBJBone b = armature.orderedBones.get(i);
            // masks is indexed by bone index and must cover every index, while the saved channels
            // are read at ordered position i.
            int mask = masks[b.index];

            if (mask == 0)
            {
                continue;
            }

            Transform t = b.transform;
            int p = i * 16;

            // Example: mask 0x42 has bits 1 and 6 set, so axis 1 restores translate.y from
            // channels[p + 1] and axis 0 restores rotate.x from channels[p + 3]; everything else
            // is kept.
            for (int axis = 0; axis < 3; axis++)
            {
                if ((mask & (1 << axis)) != 0)
                {
                    t.translate.setComponent(axis, this.channels[p + axis]);
                }
                if ((mask & (1 << (axis + 3))) != 0)
                {
                    // In the mask, the scale bits come before the rotate bits, while in the
                    // channel layout rotate (3-5) precedes scale (6-8), hence the differing
                    // offsets.
                    t.scale.setComponent(axis, this.channels[p + 6 + axis]);
                }
                if ((mask & (1 << (axis + 6))) != 0)
                {
                    t.rotate.setComponent(axis, this.channels[p + 3 + axis]);
                }
            }

            // Pivot and quat channels have no mask bits, so this method never restores them.
            if ((mask & (1 << 9)) != 0)
            {
                t.rotationMode = this.modes[i];
            }
        }
    }

    private static final class BBoneState
    {
        /** Packed rest and pose scalar arrays of the B-bone, in the order they are copied below. */
        private final float[] channels = new float[28];
        /**
         * These fields hold the B-bone's own array objects, not copies, so restore reinstates
         * those arrays with whatever contents they hold at that moment.
         */
        private float[][] ruheMatrizen;
        private float[][] poseMatrizen;
        private float[][] verformMatrizen;
        private float[][] verformBBS;
        private Matrix4f[] verformJoml;
        private Object[] dualQuats;
        private float[][] grenzPunkt;
        private float[][] grenzNormale;
        private float[] grenzVersatz;
        private float[] grenzTiefe;
        private float bogenLaengeKehrwert;

        private BBoneState(BOBJBBone bbone)
        {
            this.fuellen(bbone);
        }

        /**
         * Packs the twelve scalar arrays back to back; their lengths must add up to at most 28, or
         * arraycopy throws IndexOutOfBoundsException.
         */
        private BBoneState fuellen(BOBJBBone bbone)
        {
            int p = 0;

            p = copy(this.channels, p, bbone.ruheEase);
            p = copy(this.channels, p, bbone.ruheRoll);
            p = copy(this.channels, p, bbone.ruheKurveIn);
            p = copy(this.channels, p, bbone.ruheKurveOut);
            p = copy(this.channels, p, bbone.ruheSkalaIn);
            p = copy(this.channels, p, bbone.ruheSkalaOut);
            p = copy(this.channels, p, bbone.poseEase);
            p = copy(this.channels, p, bbone.poseRoll);
            p = copy(this.channels, p, bbone.poseKurveIn);
            p = copy(this.channels, p, bbone.poseKurveOut);
            p = copy(this.channels, p, bbone.poseSkalaIn);
            copy(this.channels, p, bbone.poseSkalaOut);

            this.ruheMatrizen = bbone.ruheMatrizen;
            this.poseMatrizen = bbone.poseMatrizen;
            this.verformMatrizen = bbone.verformMatrizen;
            this.verformBBS = bbone.verformBBS;
            this.verformJoml = bbone.verformJoml;
            this.dualQuats = bbone.dualQuats;
            this.grenzPunkt = bbone.grenzPunkt;
            this.grenzNormale = bbone.grenzNormale;
            this.grenzVersatz = bbone.grenzVersatz;
            this.grenzTiefe = bbone.grenzTiefe;
            this.bogenLaengeKehrwert = bbone.bogenLaengeKehrwert;

            return this;
        }

        /**
         * Unpacks in the same order fuellen packed; each array's current length decides how many
         * floats it takes, so the lengths must match those seen at capture.
         */
        private void restore(BOBJBBone bbone)
        {
            int p = 0;

            p = copy(bbone.ruheEase, 0, this.channels, p);
            p = copy(bbone.ruheRoll, 0, this.channels, p);
            p = copy(bbone.ruheKurveIn, 0, this.channels, p);
            p = copy(bbone.ruheKurveOut, 0, this.channels, p);
            p = copy(bbone.ruheSkalaIn, 0, this.channels, p);
            p = copy(bbone.ruheSkalaOut, 0, this.channels, p);
            p = copy(bbone.poseEase, 0, this.channels, p);
            p = copy(bbone.poseRoll, 0, this.channels, p);
            p = copy(bbone.poseKurveIn, 0, this.channels, p);
            p = copy(bbone.poseKurveOut, 0, this.channels, p);
            p = copy(bbone.poseSkalaIn, 0, this.channels, p);
            copy(bbone.poseSkalaOut, 0, this.channels, p);

            bbone.ruheMatrizen = this.ruheMatrizen;
            bbone.poseMatrizen = this.poseMatrizen;
            bbone.verformMatrizen = this.verformMatrizen;
            bbone.verformBBS = this.verformBBS;
            bbone.verformJoml = this.verformJoml;
            bbone.dualQuats = this.dualQuats;
            bbone.grenzPunkt = this.grenzPunkt;
            bbone.grenzNormale = this.grenzNormale;
            bbone.grenzVersatz = this.grenzVersatz;
            bbone.grenzTiefe = this.grenzTiefe;
            bbone.bogenLaengeKehrwert = this.bogenLaengeKehrwert;
        }

        private static int copy(float[] target, int offset, float[] source)
        {
            System.arraycopy(source, 0, target, offset, source.length);

            return offset + source.length;
        }

        /**
         * Fills all of target from source starting at sourceOffset; for example, a 2-float target
         * read at 4 takes entries 4 and 5 and returns 6.
         */
        private static int copy(float[] target, int offset, float[] source, int sourceOffset)
        {
            System.arraycopy(source, sourceOffset, target, offset, target.length);

            return sourceOffset + target.length;
        }
    }
}
