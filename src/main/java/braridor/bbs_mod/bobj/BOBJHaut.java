/*
 * Skins BOBJ mesh vertices by blending up to four weighted bone matrices per vertex. The static
 * vertex method works on one vertex at a time with full Matrix4f values. For a bone with an active
 * bendy bone it splits that influence between two adjacent segment matrices. Palette instead
 * copies every bone and segment matrix into one flat float table, merges vertices with identical
 * position, weights and bone indices into groups, and blends each group once per update so
 * Palette.vertex only has to apply one matrix. Both paths find segments through segment(), which
 * fills the same Segmente cache.
 */
package braridor.bbs_mod.bobj;

import java.util.Arrays;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.IntStream;

import braridor.bbs_mod.cubic.ik.RigBBone;
import braridor.bbs_mod.cubic.ik.RigMathe;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** skinning von BOBJ-meshes; die aufrufer wählen, ob auf der cpu oder auf der gpu weitergerechnet wird.*/
public final class BOBJHaut
{
    /** zwischengespeicherte bendy-segmente und überblendungen pro vertex-einfluss.*/
    public static final class Segmente
    {
        /**
         * Segment index per influence slot (vertex * 4 + k); -1 means segment() has not computed
         * it yet.
         */
        public int[] seg;
        /**
         * Fraction of the influence that goes to segment s + 1; 0 keeps all of it on segment s, 1
         * moves all of it to s + 1.
         */
        public float[] blend;

        /** legt die segmentfelder an, wenn sie noch nicht existieren oder nicht zur grösse passen. */
        public void sichern(int count)
        {
            // A size change reallocates both arrays and resets seg to -1, which drops every cached
            // segment. A matching size keeps the old entries, so one cache serves a single mesh.
            // blend is read only after its seg entry is set.
            if (this.seg == null || this.seg.length != count * 4)
            {
                this.seg = new int[count * 4];
                this.blend = new float[count * 4];
                Arrays.fill(this.seg, -1);
            }
        }
    }

    /** skin-palette für armature-gpu-skinning. jeder bbone-segmentgrenzkopf hat eine matrix.*/
    public static final class Palette
    {
        /**
         * Three rows of four floats per matrix; kopiere leaves out the bottom row, so each palette
         * matrix acts as an affine transform.
         */
        private static final int STRIDE = 12;
        private final int boneCount;
        /**
         * Palette index of the first segment matrix of each bone, or -1 when the bone has no
         * active bendy bone.
         */
        private final int[] bendyOffset;
        private final BOBJBBone[] bendyBones;
        /**
         * Start of each group's entries in matrixIndex and influenceWeight, plus one final entry
         * holding the total; group g spans [vertexOffset[g], vertexOffset[g + 1]).
         */
        private final int[] vertexOffset;
        private final int[] matrixIndex;
        private final float[] influenceWeight;
        private final float[] palette;
        /**
         * Group number of each render vertex; vertices in one group share a blended matrix.
         */
        private final int[] vertexGroup;
        private final int groupCount;
        /**
         * Pre-blended 12 floats per group; blendedWeight holds the summed weight, which divides
         * the position.
         */
        private final float[] blendedMatrix;
        private final float[] blendedWeight;

        private Palette(BOBJArmature armature, float[] pos, float[] weights, int[] boneIndices, int count, Segmente cache)
        {
            this.boneCount = armature.orderedBones.size();
            this.bendyOffset = new int[this.boneCount];
            this.bendyBones = new BOBJBBone[this.boneCount];

            Arrays.fill(this.bendyOffset, -1);

            // The first boneCount slots are the plain bone matrices and the bendy blocks follow
            // them. Example: 3 bones, where bone 1 has 4 segments, give bendyOffset[1] = 3 and
            // matrixCount = 3 + 5 = 8.
            int matrixCount = this.boneCount;

            for (int i = 0; i < this.boneCount; i++)
            {
                BOBJBBone bendy = armature.orderedBones.get(i).bbone;

                if (bendy != null && bendy.aktiv() && bendy.verformJoml != null)
                {
                    this.bendyOffset[i] = matrixCount;
                    this.bendyBones[i] = bendy;
                    /* ein bendy-knochen mit n segmenten bekommt n + 1 matrizen.*/
                    matrixCount += bendy.segmente + 1;
                }
            }

            this.palette = new float[matrixCount * STRIDE];
            this.vertexGroup = new int[count];

            int[] representative = new int[count];
            int groups = 0;
            // An open-addressing table with a power-of-two size of at least 2 * count keeps the
            // load at or below one half, and the mask replaces a modulo. Example: count 5 grows
            // the size 1, 2, 4, 8, 16, giving mask 15.
            int tableSize = 1;

            while (tableSize < count * 2)
            {
                tableSize <<= 1;
            }

            int[] table = new int[tableSize];
            int mask = tableSize - 1;

            Arrays.fill(table, -1);

            // Linear probing: each filled slot holds the index of the first vertex seen with that
            // exact data, and probing stops at an equal vertex or an empty slot.
            for (int i = 0; i < count; i++)
            {
                int slot = hash(pos, weights, boneIndices, i) & mask;
                int representativeIndex;

                while ((representativeIndex = table[slot]) >= 0 && !gleich(pos, weights, boneIndices, representativeIndex, i))
                {
                    slot = (slot + 1) & mask;
                }

                // An empty slot means the data is new, so it opens a group; groups are numbered in
                // order of first appearance.
                if (representativeIndex < 0)
                {
                    int group = groups++;

                    table[slot] = i;
                    representative[group] = i;
                    this.vertexGroup[i] = group;
                }
                else
                {
                    // A vertex equal to an earlier one takes over that vertex's group.
                    this.vertexGroup[i] = this.vertexGroup[representativeIndex];
                }
            }

            this.groupCount = groups;
            this.blendedMatrix = new float[groups * STRIDE];
            this.blendedWeight = new float[groups];

            this.vertexOffset = new int[groups + 1];

            // Each of the four slots yields at most two entries (a bendy split), so eight per
            // group bounds both buffers; they are trimmed to the real count below.
            int[] matrixIndex = new int[groups * 8];
            float[] influenceWeight = new float[groups * 8];
            int influenceCount = 0;

            // Must run before segment(), which reads and writes cache.seg and cache.blend.
            cache.sichern(count);

            for (int group = 0; group < groups; group++)
            {
                int i = representative[group];

                this.vertexOffset[group] = influenceCount;

                for (int k = 0; k < 4; k++)
                {
                    int n = i * 4 + k;
                    float weight = weights[n];
                    int bone = boneIndices[n];

                    // Non-positive weights and bone indices outside the armature are dropped, so a
                    // group can end up with no entries and a summed weight of 0.
                    if (weight <= 0F || bone < 0 || bone >= this.boneCount)
                    {
                        continue;
                    }

                    int offset = this.bendyOffset[bone];
                    /* knochen ohne aktives bbone nutzen direkt ihre knochenmatrix.*/
                    if (offset >= 0)
                    {
                        // Only the representative is measured; every vertex in the group has the
                        // same position and bones, so the segment holds for all of them.
                        int segment = segment(armature, pos, bone, i, k, cache);
                        float blend = cache.blend[n];

                        // The split keeps the total weight. Example: weight 0.6 and blend 0.25
                        // give 0.45 to offset + s and 0.15 to offset + s + 1.
                        matrixIndex[influenceCount] = offset + segment;
                        influenceWeight[influenceCount++] = weight * (1F - blend);
                        matrixIndex[influenceCount] = offset + segment + 1;
                        influenceWeight[influenceCount++] = weight * blend;
                    }
                    else
                    {
                        matrixIndex[influenceCount] = bone;
                        influenceWeight[influenceCount++] = weight;
                    }
                }
            }

            this.vertexOffset[groups] = influenceCount;
            this.matrixIndex = Arrays.copyOf(matrixIndex, influenceCount);
            this.influenceWeight = Arrays.copyOf(influenceWeight, influenceCount);
        }

        /** baut die skin-palette aus dem render-mesh des modells.*/
        public static Palette erstellen(BOBJArmature armature, float[] pos, float[] weights, int[] boneIndices, int count, Segmente cache)
        {
            return new Palette(armature, pos, weights, boneIndices, count, cache);
        }

        /**
         * Hashes the exact bit patterns that gleich compares, so equal vertices always land on the
         * same probe chain; 0.0 and -0.0 count as different.
         */
        private static int hash(float[] pos, float[] weights, int[] boneIndices, int vertex)
        {
            int hash = 1;
            int p = vertex * 3;
            int w = vertex * 4;

            hash = 31 * hash + Float.floatToIntBits(pos[p]);
            hash = 31 * hash + Float.floatToIntBits(pos[p + 1]);
            hash = 31 * hash + Float.floatToIntBits(pos[p + 2]);

            for (int i = 0; i < 4; i++)
            {
                hash = 31 * hash + Float.floatToIntBits(weights[w + i]);
                hash = 31 * hash + boneIndices[w + i];
            }

            return hash;
        }

        private static boolean gleich(float[] pos, float[] weights, int[] boneIndices, int a, int b)
        {
            int ap = a * 3;
            int bp = b * 3;

            for (int i = 0; i < 3; i++)
            {
                if (Float.floatToIntBits(pos[ap + i]) != Float.floatToIntBits(pos[bp + i]))
                {
                    return false;
                }
            }

            int aw = a * 4;
            int bw = b * 4;

            for (int i = 0; i < 4; i++)
            {
                if (Float.floatToIntBits(weights[aw + i]) != Float.floatToIntBits(weights[bw + i]) || boneIndices[aw + i] != boneIndices[bw + i])
                {
                    return false;
                }
            }

            return true;
        }

        /** setzt die palette aus den finalen pro-knochen-matrizen neu und mischt danach die vertexgruppen.*/
        public void aktualisieren(Matrix4f[] matrices)
        {
            // The palette must be refreshed before blending, because mischeGruppe reads it.
            this.aktualisierenMatrizen(matrices);

            if (this.blendedMatrix == null)
            {
                return;
            }

            // Above 4096 groups the work runs on the common pool. Each mischeGruppe call only
            // reads palette and writes its own group's slots, so groups do not interfere.
            if (this.groupCount >= 4096 && ForkJoinPool.getCommonPoolParallelism() > 1)
            {
                IntStream.range(0, this.groupCount).parallel().forEach(this::mischeGruppe);
            }
            else
            {
                for (int group = 0; group < this.groupCount; group++)
                {
                    this.mischeGruppe(group);
                }
            }
        }

        /** setzt die gpu-matrix-palette aus den finalen pro-knochen-matrizen und den bbone-matrizen neu. */
        public void aktualisierenMatrizen(Matrix4f[] matrices)
        {
            // A null matrix leaves that slot with its previous contents, which are zeros before
            // the first update.
            for (int i = 0; i < this.boneCount; i++)
            {
                Matrix4f matrix = matrices[i];

                if (matrix != null)
                {
                    kopiere(matrix, this.palette, i * STRIDE);
                }
            }

            for (int i = 0; i < this.boneCount; i++)
            {
                BOBJBBone bendy = this.bendyBones[i];

                if (bendy == null || bendy.verformJoml == null)
                {
                    continue;
                }

                int offset = this.bendyOffset[i];

                // Segment boundary s is read from verformJoml[s + 1], so a bone with n segments
                // fills n + 1 palette slots from entries 1 to n + 1.
                for (int s = 0; s <= bendy.segmente; s++)
                {
                    Matrix4f matrix = bendy.verformJoml[s + 1];

                    if (matrix != null)
                    {
                        kopiere(matrix, this.palette, (offset + s) * STRIDE);
                    }
                }
            }
        }

        /**
         * Includes the bendy segment matrices as well as the bone matrices.
         */
        public int matrixCount()
        {
            return this.palette.length / STRIDE;
        }

        /** rohe matrixzeilen, 12 floats (3 zeilen × 4) pro matrix.*/
        public float[] matrixRows()
        {
            // Returns the internal array itself, laid out row by row as written by kopiere.
            return this.palette;
        }

        /**
         * Writes eight slots per render vertex, in the group's entry order from vertex * 8. Slots
         * past a group's entry count are not written and keep whatever the caller put there.
         */
        public void vertexInfluences(int[] indices, float[] weights)
        {
            if (indices.length != this.vertexGroup.length * 8 || weights.length != indices.length)
            {
                throw new IllegalArgumentException("GPU influence layout does not match render vertices");
            }

            for (int vertex = 0; vertex < this.vertexGroup.length; vertex++)
            {
                int group = this.vertexGroup[vertex];
                int start = this.vertexOffset[group];
                int end = this.vertexOffset[group + 1];

                // A group with more than eight entries cannot fit the fixed layout and throws.
                if (end - start > 8)
                {
                    throw new IllegalStateException("More than eight BOBJ skin influences");
                }

                for (int i = start; i < end; i++)
                {
                    int target = vertex * 8 + i - start;

                    indices[target] = this.matrixIndex[i];
                    weights[target] = this.influenceWeight[i];
                }
            }
        }

        /**
         * Sums the palette rows of the group's matrices scaled by their weights; the weight sum
         * becomes the divisor in vertex().
         */
        private void mischeGruppe(int group)
        {
            int out = group * STRIDE;
            float m0 = 0F;
            float m1 = 0F;
            float m2 = 0F;
            float m3 = 0F;
            float m4 = 0F;
            float m5 = 0F;
            float m6 = 0F;
            float m7 = 0F;
            float m8 = 0F;
            float m9 = 0F;
            float m10 = 0F;
            float m11 = 0F;
            float weight = 0F;
            int e = this.vertexOffset[group + 1];

            for (int n = this.vertexOffset[group]; n < e; n++)
            {
                int p = this.matrixIndex[n] * STRIDE;
                float w = this.influenceWeight[n];

                m0 += this.palette[p] * w;
                m1 += this.palette[p + 1] * w;
                m2 += this.palette[p + 2] * w;
                m3 += this.palette[p + 3] * w;
                m4 += this.palette[p + 4] * w;
                m5 += this.palette[p + 5] * w;
                m6 += this.palette[p + 6] * w;
                m7 += this.palette[p + 7] * w;
                m8 += this.palette[p + 8] * w;
                m9 += this.palette[p + 9] * w;
                m10 += this.palette[p + 10] * w;
                m11 += this.palette[p + 11] * w;
                weight += w;
            }

            this.blendedMatrix[out] = m0;
            this.blendedMatrix[out + 1] = m1;
            this.blendedMatrix[out + 2] = m2;
            this.blendedMatrix[out + 3] = m3;
            this.blendedMatrix[out + 4] = m4;
            this.blendedMatrix[out + 5] = m5;
            this.blendedMatrix[out + 6] = m6;
            this.blendedMatrix[out + 7] = m7;
            this.blendedMatrix[out + 8] = m8;
            this.blendedMatrix[out + 9] = m9;
            this.blendedMatrix[out + 10] = m10;
            this.blendedMatrix[out + 11] = m11;
            this.blendedWeight[group] = weight;
        }

        /**
         * wendet das skinning auf einen vertex an.
         * {@code outPos} und {@code outNorm} dürfen auf {@code pos}/{@code norm} zeigen: die eingaben werden vorher gelesen.
         */
        public void vertex(float[] pos, float[] norm, int i, float[] outPos, float[] outNorm)
        {
            int source = i * 3;
            float x = pos[source];
            float y = pos[source + 1];
            float z = pos[source + 2];
            float nx = norm[source];
            float ny = norm[source + 1];
            float nz = norm[source + 2];
            float m0;
            float m1;
            float m2;
            float m3;
            float m4;
            float m5;
            float m6;
            float m7;
            float m8;
            float m9;
            float m10;
            float m11;
            float rw;

            if (this.blendedMatrix != null)
            {
                // Reads the group's pre-blended values, so aktualisieren must run after the latest
                // matrices are set.
                int group = this.vertexGroup[i];
                int p = group * STRIDE;

                m0 = this.blendedMatrix[p];
                m1 = this.blendedMatrix[p + 1];
                m2 = this.blendedMatrix[p + 2];
                m3 = this.blendedMatrix[p + 3];
                m4 = this.blendedMatrix[p + 4];
                m5 = this.blendedMatrix[p + 5];
                m6 = this.blendedMatrix[p + 6];
                m7 = this.blendedMatrix[p + 7];
                m8 = this.blendedMatrix[p + 8];
                m9 = this.blendedMatrix[p + 9];
                m10 = this.blendedMatrix[p + 10];
                m11 = this.blendedMatrix[p + 11];
                rw = this.blendedWeight[group];
            }
            else
            {
                m0 = m1 = m2 = m3 = m4 = m5 = m6 = m7 = m8 = m9 = m10 = m11 = rw = 0F;

                int e = this.vertexOffset[i + 1];

                for (int n = this.vertexOffset[i]; n < e; n++)
                {
                    int p = this.matrixIndex[n] * STRIDE;
                    float w = this.influenceWeight[n];

                    m0 += this.palette[p] * w;
                    m1 += this.palette[p + 1] * w;
                    m2 += this.palette[p + 2] * w;
                    m3 += this.palette[p + 3] * w;
                    m4 += this.palette[p + 4] * w;
                    m5 += this.palette[p + 5] * w;
                    m6 += this.palette[p + 6] * w;
                    m7 += this.palette[p + 7] * w;
                    m8 += this.palette[p + 8] * w;
                    m9 += this.palette[p + 9] * w;
                    m10 += this.palette[p + 10] * w;
                    m11 += this.palette[p + 11] * w;
                    rw += w;
                }
            }

            // A vertex with no usable influences is passed through unchanged.
            if (rw == 0F)
            {
                outPos[source] = x;
                outPos[source + 1] = y;
                outPos[source + 2] = z;
                outNorm[source] = nx;
                outNorm[source + 1] = ny;
                outNorm[source + 2] = nz;

                return;
            }

            /* die position wird durch das gesamtgewicht geteilt, die normale nicht.*/
            outPos[source] = org.joml.Math.fma(m0, x, org.joml.Math.fma(m1, y, org.joml.Math.fma(m2, z, m3))) / rw;
            outPos[source + 1] = org.joml.Math.fma(m4, x, org.joml.Math.fma(m5, y, org.joml.Math.fma(m6, z, m7))) / rw;
            outPos[source + 2] = org.joml.Math.fma(m8, x, org.joml.Math.fma(m9, y, org.joml.Math.fma(m10, z, m11))) / rw;
            // The normals use only the 3x3 part, without the translation column, and the result is
            // not normalized.
            outNorm[source] = org.joml.Math.fma(m0, nx, org.joml.Math.fma(m1, ny, m2 * nz));
            outNorm[source + 1] = org.joml.Math.fma(m4, nx, org.joml.Math.fma(m5, ny, m6 * nz));
            outNorm[source + 2] = org.joml.Math.fma(m8, nx, org.joml.Math.fma(m9, ny, m10 * nz));
        }

        private static float punkt(float[] matrix, int p, float x, float y, float z)
        {
            return org.joml.Math.fma(matrix[p], x, org.joml.Math.fma(matrix[p + 1], y, org.joml.Math.fma(matrix[p + 2], z, matrix[p + 3])));
        }

        private static float richtung(float[] matrix, int p, float x, float y, float z)
        {
            return org.joml.Math.fma(matrix[p], x, org.joml.Math.fma(matrix[p + 1], y, matrix[p + 2] * z));
        }

        private static void kopiere(Matrix4f matrix, float[] out, int p)
        {
            // JOML's mCR names column C and row R, so each block of four is one matrix row: first
            // x, then y, then z, with the translation in the fourth float.
            out[p] = matrix.m00();
            out[p + 1] = matrix.m10();
            out[p + 2] = matrix.m20();
            out[p + 3] = matrix.m30();
            out[p + 4] = matrix.m01();
            out[p + 5] = matrix.m11();
            out[p + 6] = matrix.m21();
            out[p + 7] = matrix.m31();
            out[p + 8] = matrix.m02();
            out[p + 9] = matrix.m12();
            out[p + 10] = matrix.m22();
            out[p + 11] = matrix.m32();
        }
    }

    private BOBJHaut() {}

    /**
     * mischt die matrizen der einflussknochen eines vertex.
     * {@code pos}/{@code norm}: rohe vertices;
     * {@code w}/{@code bi}: pro-vertex-skinning (4 slots); {@code mats}: finale pro-knochen-matrizen;
     * {@code result}: ausgang, durch die gemischte w-komponente geteilt.
     * gibt den index des stärksten einflussknochens zurück (für die beleuchtung).
     */
    public static int vertex(BOBJArmature arm, float[] pos, float[] norm, float[] w, int[] bi, Matrix4f[] mats, int i, Segmente cache, Vector4f result, Vector3f resultNormal)
    {
        // Cleared first because anteil only adds to both outputs.
        result.set(0F, 0F, 0F, 0F);
        resultNormal.set(0F, 0F, 0F);

        int count = 0;
        float maxWeight = -1F;
        int lightBone = -1;

        // Each of the four slots with a positive weight contributes; other slots are skipped
        // entirely.
        for (int k = 0; k < 4; k++)
        {
            float weight = w[i * 4 + k];

            if (weight <= 0F)
            {
                continue;
            }

            int index = bi[i * 4 + k];
            BOBJBBone bb = bbone(arm, index);

            /* knochen mit aktivem bbone mischen zwei benachbarte segmentmatrizen.*/
            if (bb != null && cache != null)
            {
                // Segment s blends verformJoml[s + 1] and [s + 2], the same pair the palette
                // stores at offset + s and offset + s + 1. With a null cache, even bendy bones
                // fall back to their plain bone matrix.
                int s = segment(arm, pos, index, i, k, cache);
                float blend = cache.blend[i * 4 + k];

                anteil(bb.verformJoml[s + 1], weight * (1F - blend), pos, norm, i, result, resultNormal);
                anteil(bb.verformJoml[s + 2], weight * blend, pos, norm, i, result, resultNormal);
            }
            else
            {
                anteil(mats[index], weight, pos, norm, i, result, resultNormal);
            }

            count += 1;

            // The strict comparison keeps the first slot on ties; lightBone stays -1 when no slot
            // has a positive weight.
            if (weight > maxWeight)
            {
                lightBone = index;
                maxWeight = weight;
            }
        }

        // No positive weight: the raw position with w = 1 makes the division below leave it
        // unchanged.
        if (count == 0)
        {
            result.set(pos[i * 3], pos[i * 3 + 1], pos[i * 3 + 2], 1F);
            resultNormal.set(norm[i * 3], norm[i * 3 + 1], norm[i * 3 + 2]);
        }

        // Divides by the blended w. For affine matrices this is the weight sum. Example: weights
        // 0.5 and 0.3 give w = 0.8, which scales the position back to full weight.
        result.x /= result.w;
        result.y /= result.w;
        result.z /= result.w;

        return lightBone;
    }

    /** gibt das aktive bbone eines knochens zurück, dessen gpu-matrizen vorliegen.*/
    private static BOBJBBone bbone(BOBJArmature arm, int index)
    {
        // An out-of-range index counts as having no bendy bone.
        if (index < 0 || index >= arm.orderedBones.size())
        {
            return null;
        }

        BOBJBBone d = arm.orderedBones.get(index).bbone;

        // These are the same three conditions the Palette constructor checks, so both paths treat
        // the same bones as bendy.
        return (d != null && d.aktiv() && d.verformJoml != null) ? d : null;
    }

    /** bestimmt das bendy-segment eines vertexeinflusses und speichert es mit der überblendung im {@link Segmente}-cache.*/
    private static int segment(BOBJArmature arm, float[] pos, int index, int i, int k, Segmente cache)
    {
        int n = i * 4 + k;

        // Computed only once per slot: later calls return the cached segment, even if the armature
        // changes in the meantime.
        if (cache.seg[n] < 0)
        {
            float[] p = { pos[i * 3], pos[i * 3 + 1], pos[i * 3 + 2] };
            float[] gw = arm.rigPoseWandler;
            // When arm.rigPoseWandler is set, the raw position goes through RigMathe.punkt before
            // the segment lookup.
            float[] co = gw == null ? p : RigMathe.punkt(gw, p);
            int[] idx = new int[1];
            float[] bl = new float[1];

            // segmentIndex returns its two results through one-element arrays, which are copied
            // into the cache.
            RigBBone.segmentIndex(arm.orderedBones.get(index), co, idx, bl);
            cache.seg[n] = idx[0];
            cache.blend[n] = bl[0];
        }

        return cache.seg[n];
    }

    /** addiert den gewichteten beitrag einer matrix zu position und normale. */
    private static void anteil(Matrix4f m, float w, float[] pos, float[] norm, int i, Vector4f result, Vector3f resultNormal)
    {
        // Applies the full 4x4 matrix to (x, y, z, 1), including the w row, and applies only the
        // 3x3 part to the normal.
        int n = i * 3;
        float x = pos[n];
        float y = pos[n + 1];
        float z = pos[n + 2];
        float nx = norm[n];
        float ny = norm[n + 1];
        float nz = norm[n + 2];
        float tx = org.joml.Math.fma(m.m00(), x, org.joml.Math.fma(m.m10(), y, org.joml.Math.fma(m.m20(), z, m.m30())));
        float ty = org.joml.Math.fma(m.m01(), x, org.joml.Math.fma(m.m11(), y, org.joml.Math.fma(m.m21(), z, m.m31())));
        float tz = org.joml.Math.fma(m.m02(), x, org.joml.Math.fma(m.m12(), y, org.joml.Math.fma(m.m22(), z, m.m32())));
        float tw = org.joml.Math.fma(m.m03(), x, org.joml.Math.fma(m.m13(), y, org.joml.Math.fma(m.m23(), z, m.m33())));

        result.x += tx * w;
        result.y += ty * w;
        result.z += tz * w;
        result.w += tw * w;

        float tnx = org.joml.Math.fma(m.m00(), nx, org.joml.Math.fma(m.m10(), ny, m.m20() * nz));
        float tny = org.joml.Math.fma(m.m01(), nx, org.joml.Math.fma(m.m11(), ny, m.m21() * nz));
        float tnz = org.joml.Math.fma(m.m02(), nx, org.joml.Math.fma(m.m12(), ny, m.m22() * nz));

        resultNormal.x += tnx * w;
        resultNormal.y += tny * w;
        resultNormal.z += tnz * w;
    }
}
