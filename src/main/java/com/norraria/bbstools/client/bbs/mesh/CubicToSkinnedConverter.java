package com.norraria.bbstools.client.bbs.mesh;

import java.util.List;

import braridor.bbs_mod.cubic.data.model.Model;
import braridor.bbs_mod.cubic.data.model.ModelCube;
import braridor.bbs_mod.cubic.data.model.ModelGroup;
import braridor.bbs_mod.cubic.data.model.ModelQuad;
import braridor.bbs_mod.cubic.data.model.ModelVertex;
import braridor.bbs_mod.utils.MathUtils;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Flatten BBS's hierarchical {@link Model} (cubes attached to bone-index groups,
 * optionally rotated in degrees around a pivot) into the flat per-vertex arrays
 * of {@link SkinnedMeshIR}.
 *
 * <p>Each quad contributes four vertices bound to its group's bone index.
 */
public final class CubicToSkinnedConverter
{
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/mesh/cubic-conv");

    private CubicToSkinnedConverter()
    {
    }

    /**
     * Build a {@link SkinnedMeshIR} from a parsed BBS {@link Model}. Empty
     * input (no top groups, no quads) yields an IR with {@code vertCount == 0}.
     *
     * @param modelId cache key (typically {@code ModelInstance.id})
     * @param model   the BBS Model instance to flatten
     */
    public static SkinnedMeshIR convert(String modelId, Model model)
    {
        // Empty input returns an IR with every count at 0, including boneCount.
        if (model == null || model.topGroups == null || model.topGroups.isEmpty())
        {
            LOG.warn("[cubic-conv] empty/null model — id={}", modelId);

            return new SkinnedMeshIR(modelId, 0, 0, 0, 'C',
                new float[0], new float[0], new float[0], new int[0], new float[0]);
        }

        /* Two passes: first pass counts quads (to size output buffers); second
         * pass writes vertices into flat arrays. */
        int[] counts = new int[2]; // [0] = quad count, [1] = max bone index used

        for (ModelGroup top : model.topGroups)
        {
            countRecursive(top, counts);
        }

        int quadCount = counts[0];
        // counts[1] starts at 0, so boneCount is at least 1. For example, a max index of 5 gives 6
        // bones.
        int boneCount = counts[1] + 1; // indices are 0-based
        int vertCount = quadCount * 4;

        // Groups exist but none has quads. boneCount is still reported, with empty arrays.
        if (vertCount == 0)
        {
            LOG.warn("[cubic-conv] no quads — id={} groups={}", modelId, model.topGroups.size());

            return new SkinnedMeshIR(modelId, 0, 0, boneCount, 'C',
                new float[0], new float[0], new float[0], new int[0], new float[0]);
        }

        // The emit pass walks the same groups and cubes as the count pass and writes at most 4
        // vertices per counted quad, so the cursor never runs past vertCount.
        float[] positions = new float[vertCount * 3];
        float[] normals = new float[vertCount * 3];
        float[] uvs = new float[vertCount * 2];
        int[] boneIndices = new int[vertCount * 4];
        float[] weights = new float[vertCount * 4];

        /* Shared write position advanced through the recursive descent. */
        Cursor cursor = new Cursor();

        for (ModelGroup top : model.topGroups)
        {
            emitRecursive(top, positions, normals, uvs, boneIndices, weights, cursor);
        }

        // This IR is built only to compute byteSize for the log. The returned one is a separate
        // instance sharing the same arrays.
        LOG.info("[cubic-conv] built IR id={} verts={} quads={} bones={} sizeKB={}",
            modelId, vertCount, quadCount, boneCount,
            new SkinnedMeshIR(modelId, vertCount, quadCount, boneCount, 'C',
                positions, normals, uvs, boneIndices, weights).byteSize() / 1024L);

        return new SkinnedMeshIR(modelId, vertCount, quadCount, boneCount, 'C',
            positions, normals, uvs, boneIndices, weights);
    }

    /* === internals === */

    private static void countRecursive(ModelGroup group, int[] counts)
    {
        if (group == null)
        {
            return;
        }

        // The bone maximum includes groups without cubes, and the children of null cubes.
        if (group.index > counts[1])
        {
            counts[1] = group.index;
        }

        if (group.cubes != null)
        {
            for (ModelCube cube : group.cubes)
            {
                if (cube != null && cube.quads != null)
                {
                    counts[0] += cube.quads.size();
                }
            }
        }

        if (group.children != null)
        {
            for (ModelGroup child : group.children)
            {
                countRecursive(child, counts);
            }
        }
    }

    private static void emitRecursive(
        ModelGroup group,
        float[] positions, float[] normals, float[] uvs,
        int[] boneIndices, float[] weights,
        Cursor cursor)
    {
        if (group == null)
        {
            return;
        }

        // Every cube in this group binds to the group's index. Children recurse with their own
        // index.
        int boneIdx = group.index;

        if (group.cubes != null)
        {
            for (ModelCube cube : group.cubes)
            {
                if (cube == null || cube.quads == null)
                {
                    continue;
                }

                /* Optional cube-local rotation: `rotate` in degrees around
                 * `pivot`. Precompute one Matrix4f per cube and apply it to
                 * every quad vertex. */
                Matrix4f cubeRot = null;
                float pivX = 0, pivY = 0, pivZ = 0;

                boolean hasRotation = cube.rotate.x != 0.0f
                                   || cube.rotate.y != 0.0f
                                   || cube.rotate.z != 0.0f;

                // The pivot is only needed for rotation. Without it, vertices are copied as-is and
                // the pivot stays 0.
                if (hasRotation)
                {
                    cubeRot = new Matrix4f();

                    /* R = R_z * R_y * R_x (applied to a vector first by X,
                     * then Y, then Z). */
                    cubeRot.rotateZ(MathUtils.toRad(cube.rotate.z));
                    cubeRot.rotateY(MathUtils.toRad(cube.rotate.y));
                    cubeRot.rotateX(MathUtils.toRad(cube.rotate.x));

                    /* Pivot is scaled by 1/16. */
                    pivX = cube.pivot.x / 16.0f;
                    pivY = cube.pivot.y / 16.0f;
                    pivZ = cube.pivot.z / 16.0f;
                }

                for (ModelQuad quad : cube.quads)
                {
                    emitQuad(quad, boneIdx, cubeRot, pivX, pivY, pivZ,
                        positions, normals, uvs, boneIndices, weights, cursor);
                }
            }
        }

        if (group.children != null)
        {
            for (ModelGroup child : group.children)
            {
                emitRecursive(child, positions, normals, uvs, boneIndices, weights, cursor);
            }
        }
    }

    private static void emitQuad(
        ModelQuad quad, int boneIdx,
        Matrix4f cubeRot, float pivX, float pivY, float pivZ,
        float[] positions, float[] normals, float[] uvs,
        int[] boneIndices, float[] weights,
        Cursor cursor)
    {
        // Quads with fewer than 4 vertices write nothing. Larger quads use only their first 4
        // vertices.
        if (quad == null || quad.vertices == null || quad.vertices.size() < 4)
        {
            return;
        }

        /* Per-face normal: rotate via the cube rotation if present. */
        float nx = quad.normal.x, ny = quad.normal.y, nz = quad.normal.z;

        if (cubeRot != null)
        {
            Vector3f n = new Vector3f(nx, ny, nz);
            // transformDirection ignores translation. A pure rotation keeps the normal's length,
            // so it is not renormalized.
            cubeRot.transformDirection(n);
            nx = n.x; ny = n.y; nz = n.z;
        }

        List<ModelVertex> verts = quad.vertices;
        // One temporary vector is reused for the quad's four vertices.
        Vector4f tmp = (cubeRot != null) ? new Vector4f() : null;

        for (int i = 0; i < 4; i++)
        {
            ModelVertex mv = verts.get(i);

            // For example, with cursor.vert 5 the indices are positions/normals 15, uvs 10, and
            // bones/weights 20.
            int pi = cursor.vert * 3;
            int ui = cursor.vert * 2;
            int bi = cursor.vert * 4;

            float px = mv.vertex.x;
            float py = mv.vertex.y;
            float pz = mv.vertex.z;

            if (cubeRot != null)
            {
                /* Vertex offset from pivot, rotate, add pivot back. */
                tmp.set(px - pivX, py - pivY, pz - pivZ, 1.0f);
                cubeRot.transform(tmp);
                px = tmp.x + pivX;
                py = tmp.y + pivY;
                pz = tmp.z + pivZ;
            }

            positions[pi] = px;
            positions[pi + 1] = py;
            positions[pi + 2] = pz;

            normals[pi] = nx;
            normals[pi + 1] = ny;
            normals[pi + 2] = nz;

            /* UVs are passed through unchanged. */
            uvs[ui] = mv.uv.x;
            uvs[ui + 1] = mv.uv.y;

            /* Single-bone binding: slot 0 is the group's bone with weight 1,
             * the remaining slots are bone 0 with weight 0. */
            boneIndices[bi] = boneIdx;
            boneIndices[bi + 1] = 0;
            boneIndices[bi + 2] = 0;
            boneIndices[bi + 3] = 0;

            weights[bi] = 1.0f;
            weights[bi + 1] = 0.0f;
            weights[bi + 2] = 0.0f;
            weights[bi + 3] = 0.0f;

            // The cursor advances once per written vertex, and this is shared across the whole
            // recursive walk.
            cursor.vert++;
        }
    }

    /** Tiny mutable cursor passed by reference through the recursive descent. */
    private static final class Cursor
    {
        int vert = 0;
    }
}
