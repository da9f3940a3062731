/*
 * Rebuilds a per-corner BOBJ stream as deduplicated data. pack first checks that every parallel
 * array has exactly one stride per face corner. It then walks the faces in order and gives each
 * distinct position/normal/UV index triple the next free vertex number. Each corner's vertex
 * number is recorded in the index list. Each unique vertex then copies its position, normal, UV,
 * weight, bone and shape key values from the first corner that produced it.
 */
package braridor.bbs_mod.cubic.render.vao;

import java.util.HashMap;
import java.util.Map;

import braridor.bbs_mod.bobj.BOBJLoader;

/* Compact a triangle corner stream into unique vertices plus a triangle index list, so shared
 * vertices are uploaded once instead of once per triangle corner. */
final class BOBJIndexedData
{
    final BOBJLoader.CompiledData vertices;
    final int[] indices;

    private record Corner(int position, int normal, int uv)
    {}

    private BOBJIndexedData(BOBJLoader.CompiledData vertices, int[] indices)
    {
        this.vertices = vertices;
        this.indices = indices;
    }

    static BOBJIndexedData pack(BOBJLoader.CompiledData source)
    {
        // Positions have three floats per corner, so their length sets the corner count; for
        // example, 12 triangles give 36 corners and 108 floats.
        int corners = source.posData.length / 3;

        // The check expects three corners per face and the matching stride in every array: 3 for
        // normals, 2 for UVs, 4 for weights and 4 for bone indices. Otherwise the firstCorner
        // offsets below would read across corners.
        if (source.mesh == null || source.mesh.faces.size() * 3 != corners || source.normData.length != corners * 3
            || source.texData.length != corners * 2 || source.weightData == null || source.weightData.length != corners * 4
            || source.boneIndexData == null || source.boneIndexData.length != corners * 4)
        {
            throw new IllegalArgumentException("BOBJ indexed layout does not match face corners");
        }

        // Corners match only on position, normal and UV indices. Weights and bone indices are not
        // part of the key, so a merged vertex takes them from its first corner.
        Map<Corner, Integer> unique = new HashMap<>();
        // Sized for the worst case, where no corner repeats and count ends equal to corners.
        int[] firstCorner = new int[corners];
        int[] indices = new int[corners];
        int corner = 0, count = 0;

        for (BOBJLoader.Face face : source.mesh.faces)
        {
            for (BOBJLoader.IndexGroup group : face.idxGroups)
            {
                Corner key = new Corner(group.idxPos, group.idxVecNormal, group.idxTextCoord);
                Integer index = unique.get(key);

                if (index == null)
                {
                    // New triples are numbered in the order they are first met; for example,
                    // corners (0,0,0), (1,0,1), (0,0,0) give indices 0, 1, 0 and count 2.
                    index = count++;
                    unique.put(key, index);
                    firstCorner[index] = corner;
                }

                indices[corner++] = index;
            }
        }

        float[] pos = new float[count * 3];
        float[] norm = new float[count * 3];
        float[] uv = new float[count * 2];
        float[] weight = new float[count * 4];
        int[] bones = new int[count * 4];

        for (int i = 0; i < count; i++)
        {
            int from = firstCorner[i];

            System.arraycopy(source.posData, from * 3, pos, i * 3, 3);
            System.arraycopy(source.normData, from * 3, norm, i * 3, 3);
            System.arraycopy(source.texData, from * 2, uv, i * 2, 2);
            System.arraycopy(source.weightData, from * 4, weight, i * 4, 4);
            System.arraycopy(source.boneIndexData, from * 4, bones, i * 4, 4);
        }

        BOBJLoader.CompiledData packed = new BOBJLoader.CompiledData(pos, uv, norm, weight, bones, indices, source.mesh);

        // Each shape key must have three floats per corner. It is compacted with the same
        // firstCorner map, so its entries line up with the packed vertices.
        for (Map.Entry<String, float[]> entry : source.shapeData.entrySet())
        {
            float[] sourceShape = entry.getValue();

            if (sourceShape.length != corners * 3)
            {
                throw new IllegalArgumentException("BOBJ shape key " + entry.getKey() + " does not match face corners");
            }

            float[] shape = new float[count * 3];

            for (int i = 0; i < count; i++)
            {
                System.arraycopy(sourceShape, firstCorner[i] * 3, shape, i * 3, 3);
            }

            packed.shapeData.put(entry.getKey(), shape);
        }

        return new BOBJIndexedData(packed, indices);
    }
}
