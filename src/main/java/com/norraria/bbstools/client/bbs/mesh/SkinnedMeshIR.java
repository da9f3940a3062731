package com.norraria.bbstools.client.bbs.mesh;

/**
 * Tiny intermediate representation of a BBS skinned mesh.
 *
 * <p>Layout is flat per-field arrays, all parallel by vertex index; each array
 * holds {@code vertCount} times its per-vertex stride.
 */
public final class SkinnedMeshIR
{
    /** BBS model id (matches ModelInstance.id) — used as cache key. */
    public final String modelId;

    /** Number of vertices. Must equal {@code positions.length/3 == normals.length/3 == uvs.length/2 == boneIndices.length/4 == weights.length/4}. */
    public final int vertCount;

    /** Quad count (vertCount / 4 for BBS cube geometry). */
    public final int quadCount;

    /** Bone count (max group index + 1). */
    public final int boneCount;

    /** Source-mesh format marker, used to decide which builder produced this IR.
     *  C = Cubic. */
    public final char format;

    /* === geometry === (all arrays parallel by vertex index) */

    public final float[] positions;   // 3 floats / vert (x, y, z)
    public final float[] normals;     // 3 floats / vert (face normal copied per quad-vertex)
    public final float[] uvs;         // 2 floats / vert (u, v)

    /** 4 bone slots per vertex. Unused slots have weight 0. */
    public final int[]   boneIndices; // 4 ints / vert
    public final float[] weights;     // 4 floats / vert

    /**
     * Lengths are not checked against vertCount. Callers must size the arrays to match.
     */
    public SkinnedMeshIR(
        String modelId, int vertCount, int quadCount, int boneCount, char format,
        float[] positions, float[] normals, float[] uvs,
        int[] boneIndices, float[] weights)
    {
        this.modelId = modelId;
        this.vertCount = vertCount;
        this.quadCount = quadCount;
        this.boneCount = boneCount;
        this.format = format;
        // The arrays are stored without copying, so later writes to them change this IR.
        this.positions = positions;
        this.normals = normals;
        this.uvs = uvs;
        this.boneIndices = boneIndices;
        this.weights = weights;
    }

    /** Total byte size of all per-vertex arrays. */
    public long byteSize()
    {
        /* positions + normals (3 floats each) + uvs (2 floats) + boneIndices (4 ints)
         * + weights (4 floats). */
        long verts = this.vertCount;

        // The multiplication is in long. Each vertex costs 64 bytes, so 100 vertices give 1200 +
        // 1200 + 800 + 1600 + 1600 = 6400 bytes.
        return verts * 3 * 4  // positions
             + verts * 3 * 4  // normals
             + verts * 2 * 4  // uvs
             + verts * 4 * 4  // boneIndices
             + verts * 4 * 4; // weights
    }
}
