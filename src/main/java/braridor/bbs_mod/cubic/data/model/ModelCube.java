package braridor.bbs_mod.cubic.data.model;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

/**
 * A box of a cubic model: its lowest corner and size, grown by inflate on every side, turned by
 * rotate (degrees) about pivot.
 */
public class ModelCube
{
    /** Corners (0 = low, 1 = high on x, y, z) of each face, top left, bottom left, bottom right, top right seen from outside. */
    private static final int[][][] ECKEN = {
        {{1, 1, 0}, {1, 0, 0}, {0, 0, 0}, {0, 1, 0}},
        {{1, 1, 1}, {1, 0, 1}, {1, 0, 0}, {1, 1, 0}},
        {{0, 1, 1}, {0, 0, 1}, {1, 0, 1}, {1, 1, 1}},
        {{0, 1, 0}, {0, 0, 0}, {0, 0, 1}, {0, 1, 1}},
        {{0, 1, 0}, {0, 1, 1}, {1, 1, 1}, {1, 1, 0}},
        {{0, 0, 1}, {0, 0, 0}, {1, 0, 0}, {1, 0, 1}}
    };
    private static final float[][] NORMALEN = {{0, 0, -1}, {1, 0, 0}, {0, 0, 1}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}};

    public final Vector3f origin = new Vector3f();
    public final Vector3f size = new Vector3f();
    public final Vector3f pivot = new Vector3f();
    public final Vector3f rotate = new Vector3f();
    public float inflate;
    /** The box's faces, corners in blocks. */
    public final List<ModelQuad> quads = new ArrayList<>();

    /**
     * The texture rectangles (u1, v1, u2, v2 in texture pixels) of a box laid out from (u, v):
     * north, east, south, west, up, down; mirror swaps east and west and flips each face.
     */
    public static float[][] boxUV(float u, float v, Vector3f size, boolean mirror)
    {
        float w = size.x;
        float h = size.y;
        float d = size.z;
        float[] east = {u, v + d, u + d, v + d + h};
        float[] west = {u + d + w, v + d, u + d + w + d, v + d + h};
        float[][] uv = {
            {u + d, v + d, u + d + w, v + d + h}, mirror ? west : east,
            {u + d + w + d, v + d, u + d + w + d + w, v + d + h}, mirror ? east : west,
            {u + d, v, u + d + w, v + d}, {u + d + w, v, u + d + w + w, v + d}
        };

        if (mirror)
        {
            for (float[] face : uv)
            {
                float tausch = face[0];

                face[0] = face[2];
                face[2] = tausch;
            }
        }

        return uv;
    }

    /**
     * Makes the box's faces from origin, size and inflate, textured by the rectangles of
     * {@link #boxUV}'s order (a null rectangle leaves its face out).
     */
    public void generateQuads(float[][] uv, float textureWidth, float textureHeight)
    {
        float[] min = {(this.origin.x - this.inflate) / 16F, (this.origin.y - this.inflate) / 16F, (this.origin.z - this.inflate) / 16F};
        float[] max = {(this.origin.x + this.size.x + this.inflate) / 16F, (this.origin.y + this.size.y + this.inflate) / 16F, (this.origin.z + this.size.z + this.inflate) / 16F};

        this.quads.clear();

        for (int f = 0; f < 6; f++)
        {
            if (uv[f] == null)
            {
                continue;
            }

            ModelQuad quad = new ModelQuad();
            float[] r = uv[f];
            float[][] ecken = {{r[0], r[1]}, {r[0], r[3]}, {r[2], r[3]}, {r[2], r[1]}};

            quad.normal.set(NORMALEN[f]);

            for (int e = 0; e < 4; e++)
            {
                ModelVertex vertex = new ModelVertex();
                int[] ecke = ECKEN[f][e];

                vertex.vertex.set(ecke[0] == 0 ? min[0] : max[0], ecke[1] == 0 ? min[1] : max[1], ecke[2] == 0 ? min[2] : max[2]);
                vertex.uv.set(ecken[e][0] / textureWidth, ecken[e][1] / textureHeight);
                quad.vertices.add(vertex);
            }

            this.quads.add(quad);
        }
    }
}
