/*
 * Captures the input pose of an armature as a flat int array of raw float bit patterns, 28 ints
 * per bone in armature order, and later tells whether an armature still has the same bones,
 * parents and transform bits. The constructor fills the snapshot once; matches refills a
 * caller-supplied scratch array of the same length and compares the two arrays, so a check
 * allocates nothing. Masks indexed by bone index write 0 into masked channels so those channels
 * never affect the comparison.
 */
package braridor.bbs_mod.cubic.ik;

import java.util.Arrays;

import braridor.bbs_mod.bobj.BOBJArmature;
import braridor.bbs_mod.bobj.BOBJBone;
import braridor.bbs_mod.utils.pose.Transform;

/** Read-only Snapshot der Eingangspose aller Bones einer Armatur, als Bitmuster vergleichbar. */
public final class RigInputPose
{
    /**
     * Bone references are compared by identity (==), not by value.
     */
    private final BOBJBone[] bones;
    private final BOBJBone[] parents;
    private final int[] bits;

    public RigInputPose(BOBJArmature armature, int[] masks)
    {
        this.bones = armature.orderedBones.toArray(BOBJBone[]::new);
        this.parents = new BOBJBone[this.bones.length];
        // Layout per bone: 0-2 translate, 3-5 scale, 6-8 rotate, 9-11 pivot, 12-15 quaternion, 16
        // rotation mode, 17-21 orient flag and xyzw, 22-25 offset flag and xyz, 26 bone index, 27
        // mask.
        this.bits = new int[this.bones.length * 28];

        for (int i = 0; i < this.bones.length; i++)
        {
            this.parents[i] = this.bones[i].parentBone;
            this.read(this.bits, i, masks);
        }
    }

    public boolean matches(BOBJArmature armature, int[] masks, int[] scratch)
    {
        // Scratch must be exactly bones * 28 long; a different bone count or scratch size reports
        // a mismatch instead of indexing out of range.
        if (armature.orderedBones.size() != this.bones.length || scratch.length != this.bits.length)
        {
            return false;
        }

        for (int i = 0; i < this.bones.length; i++)
        {
            // A reordered list, a replaced bone or a reparented bone counts as a different pose
            // even when all transform values are equal.
            if (armature.orderedBones.get(i) != this.bones[i] || this.bones[i].parentBone != this.parents[i])
            {
                return false;
            }

            this.read(scratch, i, masks);
        }

        // Comparing raw bits makes -0.0 and 0.0 differ and lets equal NaN bit patterns match,
        // unlike float ==.
        return Arrays.equals(this.bits, scratch);
    }

    private void read(int[] target, int i, int[] masks)
    {
        BOBJBone bone = this.bones[i];
        Transform t = bone.transform;
        // Null or empty masks mean nothing is masked; otherwise masks must be indexable by every
        // bone.index.
        int mask = masks != null && masks.length != 0 ? masks[bone.index] : 0;
        int p = i * 28;

        for (int axis = 0; axis < 3; axis++)
        {
            // Mask bits 0-2 hide translate axes, 3-5 scale, 6-8 rotate; e.g. mask 0b100000001
            // writes 0 for translate x and rotate z.
            target[p + axis] = (mask & 1 << axis) == 0 ? Float.floatToRawIntBits(t.translate.get(axis)) : 0;
            target[p + 3 + axis] = (mask & 1 << axis + 3) == 0 ? Float.floatToRawIntBits(t.scale.get(axis)) : 0;
            target[p + 6 + axis] = (mask & 1 << axis + 6) == 0 ? Float.floatToRawIntBits(t.rotate.get(axis)) : 0;
            target[p + 9 + axis] = Float.floatToRawIntBits(t.pivot.get(axis));
        }

        target[p + 12] = Float.floatToRawIntBits(t.quat.x);
        target[p + 13] = Float.floatToRawIntBits(t.quat.y);
        target[p + 14] = Float.floatToRawIntBits(t.quat.z);
        target[p + 15] = Float.floatToRawIntBits(t.quat.w);
        // Bit 9 masks the rotation mode; a null mode is stored as -1 so it differs from ordinal 0.
        target[p + 16] = (mask & (1 << 9)) == 0 ? t.rotationMode == null ? -1 : t.rotationMode.ordinal() : 0;
        // The presence flag keeps a null orient distinct from one whose components are all zero
        // bits.
        target[p + 17] = bone.orient == null ? 0 : 1;
        target[p + 18] = bone.orient == null ? 0 : Float.floatToRawIntBits(bone.orient.x);
        target[p + 19] = bone.orient == null ? 0 : Float.floatToRawIntBits(bone.orient.y);
        target[p + 20] = bone.orient == null ? 0 : Float.floatToRawIntBits(bone.orient.z);
        target[p + 21] = bone.orient == null ? 0 : Float.floatToRawIntBits(bone.orient.w);
        target[p + 22] = bone.offset == null ? 0 : 1;
        target[p + 23] = bone.offset == null ? 0 : Float.floatToRawIntBits(bone.offset.x);
        target[p + 24] = bone.offset == null ? 0 : Float.floatToRawIntBits(bone.offset.y);
        target[p + 25] = bone.offset == null ? 0 : Float.floatToRawIntBits(bone.offset.z);
        target[p + 26] = bone.index;
        // Storing the mask itself makes a snapshot taken with other masks fail to match.
        target[p + 27] = mask;
    }
}
