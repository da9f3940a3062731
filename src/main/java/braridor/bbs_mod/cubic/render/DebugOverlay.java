package braridor.bbs_mod.cubic.render;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Marker der Debug-Anzeige als gefuellte Dreiecke (POSITION_COLOR): Form 1 ein Wuerfel, die
 * uebrigen gefuellten Formen eine Raute.
 */
public final class DebugOverlay
{
    private static final int WUERFEL = 1;

    /* Ecken des Wuerfels (Bits: x, y, z) und seine sechs Seiten als Eckenfolge */
    private static final int[][] WUERFEL_SEITEN = {{0, 2, 3, 1}, {4, 5, 7, 6}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 4, 6, 2}, {1, 3, 7, 5}};
    /* Spitzen der Raute: +x, -x, +y, -y, +z, -z, und ihre acht Flaechen */
    private static final float[][] RAUTE_SPITZEN = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
    private static final int[][] RAUTE_FLAECHEN = {{0, 2, 4}, {2, 1, 4}, {1, 3, 4}, {3, 0, 4}, {2, 0, 5}, {1, 2, 5}, {3, 1, 5}, {0, 3, 5}};

    private DebugOverlay()
    {}

    /** Appends a filled marker of that shape, {@code size} across, centred on {@code p} in the stack's space. */
    public static void marker(BufferBuilder builder, PoseStack stack, int shape, Vector3f p, float size, float[] rgb, float a)
    {
        Matrix4f matrix = stack.last().pose();
        float h = size / 2F;

        if (shape == WUERFEL)
        {
            for (int[] seite : WUERFEL_SEITEN)
            {
                for (int ecke : new int[] {seite[0], seite[1], seite[2], seite[0], seite[2], seite[3]})
                {
                    ecke(builder, matrix, p, (ecke & 1) == 0 ? -h : h, (ecke & 2) == 0 ? -h : h, (ecke & 4) == 0 ? -h : h, rgb, a);
                }
            }

            return;
        }

        for (int[] flaeche : RAUTE_FLAECHEN)
        {
            for (int spitze : flaeche)
            {
                float[] v = RAUTE_SPITZEN[spitze];

                ecke(builder, matrix, p, v[0] * h, v[1] * h, v[2] * h, rgb, a);
            }
        }
    }

    private static void ecke(BufferBuilder builder, Matrix4f matrix, Vector3f p, float x, float y, float z, float[] rgb, float a)
    {
        Vector3f v = matrix.transformPosition(p.x + x, p.y + y, p.z + z, new Vector3f());

        builder.addVertex(v.x, v.y, v.z).setColor(rgb[0], rgb[1], rgb[2], a);
    }
}
