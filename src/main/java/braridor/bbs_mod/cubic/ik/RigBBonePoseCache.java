/*
 * Keeps up to four recent pose results per B-Bone, keyed by the exact bits of every spline input
 * plus the identity of a rest object. input flattens a Param and a pose array into an int key.
 * restore looks the key up and puts the stored arrays back onto the bone. store snapshots whatever
 * arrays the bone holds at that moment, so it caches a real result only if it runs after those
 * arrays are filled. Both restore and store keep the most recently used entry at the end of the
 * list and evict from the front.
 */
package braridor.bbs_mod.cubic.ik;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import braridor.bbs_mod.bobj.BOBJBBone;

import org.joml.Matrix4f;

/**
 * Kleiner Zwischenspeicher für wiederverwendbare B-Bone-Posematrizen.
 */
final class RigBBonePoseCache
{
    /**
     * Weak keys let a bone's entries be dropped once the bone is otherwise unreachable. The map
     * itself is not synchronized, so every access locks on it.
     */
    private static final Map<BOBJBBone, List<Entry>> CACHE = new WeakHashMap<>();

    private static final int CAPACITY = 4;

    private RigBBonePoseCache() {}

    /**
     * Raw bits make the comparison exact, so 0.0 and -0.0 count as different keys and any tiny
     * float change misses the cache.
     */
    static int[] input(RigBBoneParam.Param p, float[] pose)
    {
        // Fifteen scalars plus five three-element vectors use 30 slots, which leaves 48 for
        // prevMat, nextMat and pose together. Longer arrays make copy throw
        // ArrayIndexOutOfBoundsException, and shorter ones leave zeros at the end.
        int[] values = new int[78];

        values[0] = p.segments;
        values[1] = Float.floatToRawIntBits(p.length);
        values[2] = p.doScale ? 1 : 0;
        values[3] = p.usePrev ? 1 : 0;
        values[4] = p.prevBbone ? 1 : 0;
        values[5] = p.useNext ? 1 : 0;
        values[6] = p.nextBbone ? 1 : 0;

        values[7] = Float.floatToRawIntBits(p.ease1);
        values[8] = Float.floatToRawIntBits(p.ease2);
        values[9] = Float.floatToRawIntBits(p.roll1);
        values[10] = Float.floatToRawIntBits(p.roll2);
        values[11] = Float.floatToRawIntBits(p.curveInX);
        values[12] = Float.floatToRawIntBits(p.curveInZ);
        values[13] = Float.floatToRawIntBits(p.curveOutX);
        values[14] = Float.floatToRawIntBits(p.curveOutZ);

        int offset = copy(values, 15, p.scale);

        offset = copy(values, offset, p.prevH);
        offset = copy(values, offset, p.nextH);
        offset = copy(values, offset, p.prevMat);
        offset = copy(values, offset, p.nextMat);
        offset = copy(values, offset, p.scaleIn);
        offset = copy(values, offset, p.scaleOut);
        copy(values, offset, pose);

        return values;
    }

    private static int copy(int[] target, int offset, float[] source)
    {
        for (float value : source)
        {
            target[offset++] = Float.floatToRawIntBits(value);
        }

        return offset;
    }

    /**
     * rest is matched by identity (==), not by equals. On a hit the entry moves to the end so it
     * is evicted last. The bone then refers to the entry's own arrays, so changing them in place
     * also changes the cached result.
     */
    static boolean restore(BOBJBBone bone, Object rest, int[] input)
    {
        synchronized (CACHE)
        {
            List<Entry> entries = CACHE.get(bone);

            if (entries != null)
            {
                for (int i = 0; i < entries.size(); i++)
                {
                    Entry entry = entries.get(i);

                    if (entry.rest == rest && Arrays.equals(entry.input, input))
                    {
                        entry.restore(bone);
                        entries.remove(i);
                        entries.add(entry);

                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * When the list is full the oldest entry at index 0 is dropped. Existing equal keys are not
     * checked, so storing the same input twice keeps two entries.
     */
    static void store(BOBJBBone bone, Object rest, int[] input)
    {
        synchronized (CACHE)
        {
            List<Entry> entries = CACHE.computeIfAbsent(bone, ignored -> new ArrayList<>(CAPACITY));

            if (entries.size() == CAPACITY)
            {
                entries.remove(0);
            }

            entries.add(new Entry(bone, rest, input));
        }
    }

    /**
     * Holds references to the bone's result arrays as they were at store time, together with the
     * key they belong to.
     */
    private static final class Entry
    {
        private final Object rest;
        private final int[] input;
        private final float[][] pose;
        private final float[][] deformation;
        private final float[][] bbs;
        private final Matrix4f[] matrices;
        private final Object[] dualQuats;

        private Entry(BOBJBBone bone, Object rest, int[] input)
        {
            this.rest = rest;
            this.input = input;
            this.pose = bone.poseMatrizen;
            this.deformation = bone.verformMatrizen;
            this.bbs = bone.verformBBS;
            this.matrices = bone.verformJoml;
            this.dualQuats = bone.dualQuats;
        }

        private void restore(BOBJBBone bone)
        {
            bone.poseMatrizen = this.pose;
            bone.verformMatrizen = this.deformation;
            bone.verformBBS = this.bbs;
            bone.verformJoml = this.matrices;
            bone.dualQuats = this.dualQuats;
        }
    }
}
