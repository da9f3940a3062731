/*
 * Draws an anti-aliased polyline as triangles. It first computes one scaled offset normal per
 * point from its neighbouring segments. It then walks the segments, emitting an opaque middle quad
 * and one fringe quad on each side that fades to transparent. Every quad is two triangles, six
 * vertices, written straight into the given consumer, so that consumer must take a triangle list.
 */
package braridor.bbs_mod.ui.framework.elements.utils.vektor;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix3x2f;

/**
 * Vektorgraphik: anti-aliasierte Linienzüge als Bandnetz, mit derselben
 * Saumstreifen-Technik wie {@link VektorFlaeche}.
 */
public final class VektorLinie
{
    private VektorLinie()
    {}

    /**
     * Linienzug durch {@code punkte} (x0, y0, x1, y1, ...): deckendes Band
     * um die Mittellinie plus beidseitig ein {@code saum}-Streifen, der ins
     * Transparente ausläuft. Gelenke über Miter (Summe der Kantennormalen,
     * Skalierung auf das Doppelte gekappt). Die Enden sind gerade
     * abgeschnitten.
     */
    public static void zug(VertexConsumer ecken, Matrix3x2f pose,
        float[] punkte, float breite, int color, float saum)
    {
        // punkte is interleaved x,y, so an odd trailing value is dropped by the integer division;
        // a length of 5 gives n = 2.
        int n = punkte.length / 2;

        if (n < 2)
        {
            return;
        }

        // The width is clamped so the band is never thinner than 0.1; a zero or negative width
        // still draws a thin line.
        float halb = Math.max(breite, 0.1F) / 2F;
        // Zeroing only the alpha keeps the RGB, so the fringe fades in the same hue instead of
        // toward black.
        int durchsichtig = color & 0x00FFFFFF;
        float[] nx = new float[n];
        float[] ny = new float[n];

        for (int i = 0; i < n; i++)
        {
            float sx = 0F;
            float sy = 0F;
            // k counts the usable neighbouring segments (0 to 2) and becomes the miter numerator
            // below.
            int k = 0;

            /* Normalen der vorherigen und der folgenden Kante aufsummieren */
            if (i > 0)
            {
                float dx = punkte[i * 2] - punkte[(i - 1) * 2];
                float dy = punkte[i * 2 + 1] - punkte[(i - 1) * 2 + 1];
                float l = (float) Math.sqrt(dx * dx + dy * dy);

                // Zero-length segments, from duplicate points, add no normal and are not counted
                // in k.
                if (l > 0.000001F)
                {
                    sx += -dy / l;
                    sy += dx / l;
                    k++;
                }
            }

            if (i < n - 1)
            {
                float dx = punkte[(i + 1) * 2] - punkte[i * 2];
                float dy = punkte[(i + 1) * 2 + 1] - punkte[i * 2 + 1];
                float l = (float) Math.sqrt(dx * dx + dy * dy);

                if (l > 0.000001F)
                {
                    sx += -dy / l;
                    sy += dx / l;
                    k++;
                }
            }

            float l = (float) Math.sqrt(sx * sx + sy * sy);

            // When the two normals cancel (a full reversal) or no segment has length, the offset
            // is zero and the band pinches to a point there.
            if (l < 0.000001F)
            {
                nx[i] = 0F;
                ny[i] = 0F;
            }
            else
            {
                /* Miter auf das Doppelte gekappt (spitze Knicke) */
                float miter = Math.min(k / l, 2F);

                // For unit normals at angle θ, l = 2cos(θ/2) and k/l = 1/cos(θ/2) keeps the edge
                // halb away from both segments. A straight joint gives l = 2, miter 1; an end
                // point gives k = 1, l = 1, miter 1; a 90° knee gives about 1.414. Turns sharper
                // than 120° would exceed 2 and are capped, so the band narrows there.
                nx[i] = sx / l * miter;
                ny[i] = sy / l * miter;
            }
        }

        // Each of the n−1 segments emits 18 vertices: three quads of six.
        for (int i = 0; i < n - 1; i++)
        {
            int j = i + 1;
            /* Versätze an beiden Enden der Kante */
            float aKx = nx[i] * halb;
            float aKy = ny[i] * halb;
            float bKx = nx[j] * halb;
            float bKy = ny[j] * halb;
            // The fringe's outer edge uses the same miter-scaled normal, so the fringe keeps a
            // uniform saum width around joints.
            float aSx = nx[i] * (halb + saum);
            float aSy = ny[i] * (halb + saum);
            float bSx = nx[j] * (halb + saum);
            float bSy = ny[j] * (halb + saum);
            float ax = punkte[i * 2];
            float ay = punkte[i * 2 + 1];
            float bx = punkte[j * 2];
            float by = punkte[j * 2 + 1];

            /* Deckendes Mittelband */
            VektorLinie.quad(ecken, pose,
                ax - aKx, ay - aKy, bx - bKx, by - bKy,
                bx + bKx, by + bKy, ax + aKx, ay + aKy,
                color, color, color, color);
            /* Saumstreifen beidseitig der Kante */
            VektorLinie.quad(ecken, pose,
                ax + aKx, ay + aKy, bx + bKx, by + bKy,
                bx + bSx, by + bSy, ax + aSx, ay + aSy,
                color, color, durchsichtig, durchsichtig);
            // This is the mirror strip on the negative side; its corners are ordered so the
            // transparent colours land on the ±S edge and the opaque ones on the ±K edge.
            VektorLinie.quad(ecken, pose,
                ax - aSx, ay - aSy, bx - bSx, by - bSy,
                bx - bKx, by - bKy, ax - aKx, ay - aKy,
                durchsichtig, durchsichtig, color, color);
        }
    }

    /**
     * The quad is split along the 1–3 diagonal into (1,2,3) and (1,3,4), so the corners must be
     * given in order around the quad.
     */
    private static void quad(VertexConsumer ecken, Matrix3x2f pose,
        float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4,
        int c1, int c2, int c3, int c4)
    {
        ecken.addVertexWith2DPose(pose, x1, y1).setColor(c1);
        ecken.addVertexWith2DPose(pose, x2, y2).setColor(c2);
        ecken.addVertexWith2DPose(pose, x3, y3).setColor(c3);
        ecken.addVertexWith2DPose(pose, x1, y1).setColor(c1);
        ecken.addVertexWith2DPose(pose, x3, y3).setColor(c3);
        ecken.addVertexWith2DPose(pose, x4, y4).setColor(c4);
    }
}
