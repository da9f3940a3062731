package braridor.bbs_mod.ui.framework.elements.utils.vektor;

import com.mojang.blaze3d.vertex.VertexConsumer;

import braridor.bbs_mod.utils.colors.Colors;

import org.joml.Matrix3x2f;

/**
 * Vektorgraphik: anti-aliasierte Flächenformen. Rundecken und konvexe
 * Polygone nutzen dieselbe Technik: ein deckender Fächer plus je Kante
 * ein Saumstreifen, der senkrecht zur Kante nach außen ins Transparente
 * ausläuft.
 */
public final class VektorFlaeche
{
    private VektorFlaeche()
    {}

    /**
     * Umriss eines abgerundeten Rechtecks aus vier Viertelkreisen, je Ecke
     * etwa so viele Segmente wie der Radius in Pixeln (mindestens 3).
     * Rückgabe: {x, y, nx, ny} je Punkt – die Normale zeigt vom Zentrum
     * des jeweiligen Viertelkreises nach außen.
     */
    static float[][] umriss(float x, float y, float w, float h, float radius)
    {
        // The radius is capped at half the shorter side so opposite corner arcs never overlap. For
        // example, w=10, h=6 and radius 8 give r=3.
        float r = Math.min(radius, Math.min(w, h) / 2F);
        // There is about one segment per pixel of radius, and never fewer than 3. A radius of 4.4
        // gives 4 segments and n = (4+1)*4 = 20 points.
        int segmente = Math.max(3, Math.round(r));
        int n = (segmente + 1) * 4;
        float[] px = new float[n];
        float[] py = new float[n];
        float[] nx = new float[n];
        float[] ny = new float[n];
        float[][] zentren = {
            {x + w - r, y + r},
            {x + w - r, y + h - r},
            {x + r, y + h - r},
            {x + r, y + r}
        };
        int i = 0;

        // Corners run top-right, bottom-right, bottom-left, top-left, which is clockwise on screen
        // with y pointing down. Each arc keeps both of its end points. The straight sides are
        // therefore the edges from one arc's last point to the next arc's first point, and both
        // ends of such an edge share the same axis-aligned normal.
        for (int ecke = 0; ecke < 4; ecke++)
        {
            float start = (float) (-Math.PI / 2D + ecke * Math.PI / 2D);

            for (int s = 0; s <= segmente; s++)
            {
                float a = start + (float) (Math.PI / 2D) * s / segmente;

                // With r=0 all points of a corner coincide, but the normals still sweep through 90
                // degrees. The seam therefore still rounds the outside of a sharp corner.
                nx[i] = (float) Math.cos(a);
                ny[i] = (float) Math.sin(a);
                px[i] = zentren[ecke][0] + nx[i] * r;
                py[i] = zentren[ecke][1] + ny[i] * r;
                i++;
            }
        }

        return new float[][] {px, py, nx, ny};
    }

    /**
     * Abgerundete Fläche: deckender Fächer (Zentrum → Umriss) plus je
     * Umriss-Kante ein Saumstreifen, {@code saum} Pixel breit nach außen,
     * der ins Transparente ausläuft.
     */
    public static void rundeck(VertexConsumer ecken, Matrix3x2f pose,
        float x, float y, float w, float h, float radius, int color, float saum)
    {
        float[][] u = umriss(x, y, w, h, radius);
        float[] px = u[0];
        float[] py = u[1];
        float[] nx = u[2];
        float[] ny = u[3];
        int n = px.length;
        float cx = x + w / 2F;
        float cy = y + h / 2F;
        // This keeps the RGB and clears the top (alpha) byte, so the seam fades out without
        // blending toward black.
        int durchsichtig = color & 0x00FFFFFF;

        for (int a = 0; a < n; a++)
        {
            // The index wraps to close the outline: the last edge joins the top-left arc back to
            // the top-right arc.
            int b = (a + 1) % n;

            // The fan starts from the rectangle centre, which works because the outline is always
            // convex.
            ecken.addVertexWith2DPose(pose, cx, cy).setColor(color);
            ecken.addVertexWith2DPose(pose, px[a], py[a]).setColor(color);
            ecken.addVertexWith2DPose(pose, px[b], py[b]).setColor(color);
            VektorFlaeche.saumQuad(ecken, pose,
                px[a], py[a], px[b], py[b],
                px[a] + nx[a] * saum, py[a] + ny[a] * saum,
                px[b] + nx[b] * saum, py[b] + ny[b] * saum,
                color, durchsichtig, durchsichtig);
        }
    }

    /**
     * Konvexes Polygon (Position je Ecke) als deckender Schwerpunkt-Fächer
     * plus Saumstreifen je Kante. Die Normale je Ecke ist die normierte
     * Summe der Normalen der beiden anstoßenden Kanten, nach außen gerichtet.
     */
    public static void polygon(VertexConsumer ecken, Matrix3x2f pose,
        float[] px, float[] py, int color, float saum)
    {
        // Only the length of px is used, so py must be at least as long as px.
        int n = px.length;

        if (n < 3)
        {
            return;
        }

        /* Schwerpunkt als Fächermittelpunkt */
        float cx = 0F;
        float cy = 0F;

        for (int a = 0; a < n; a++)
        {
            cx += px[a];
            cy += py[a];
        }

        // This is the plain vertex average, not the area centroid. For a convex polygon it lies
        // inside, which is all the fan needs.
        cx /= n;
        cy /= n;

        float[] nx = new float[n];
        float[] ny = new float[n];

        for (int a = 0; a < n; a++)
        {
            int v = (a - 1 + n) % n;
            int b = (a + 1) % n;
            // No winding direction is assumed; the sign is fixed further down. A zero-length edge
            // from a repeated point adds a zero normal, because the length clamp keeps the
            // division finite.
            float sx = VektorFlaeche.kantenNormalX(px[v], py[v], px[a], py[a])
                + VektorFlaeche.kantenNormalX(px[a], py[a], px[b], py[b]);
            float sy = VektorFlaeche.kantenNormalY(px[v], py[v], px[a], py[a])
                + VektorFlaeche.kantenNormalY(px[a], py[a], px[b], py[b]);
            float l = (float) Math.sqrt(sx * sx + sy * sy);

            /* Entartete Ecke: Richtung vom Schwerpunkt zur Ecke nehmen */
            if (l < 0.00001F)
            {
                // This case arises when the two adjacent edges fold back onto each other and their
                // normals cancel.
                sx = px[a] - cx;
                sy = py[a] - cy;
                // The clamp avoids dividing by zero when the vertex sits exactly on the centroid.
                l = Math.max(0.00001F, (float) Math.sqrt(sx * sx + sy * sy));
            }

            sx /= l;
            sy /= l;

            /* Zeigt die Normale zum Schwerpunkt hin, wird sie umgedreht */
            if (sx * (px[a] - cx) + sy * (py[a] - cy) < 0F)
            {
                sx = -sx;
                sy = -sy;
            }

            nx[a] = sx;
            ny[a] = sy;
        }

        int durchsichtig = color & 0x00FFFFFF;

        for (int a = 0; a < n; a++)
        {
            int b = (a + 1) % n;

            ecken.addVertexWith2DPose(pose, cx, cy).setColor(color);
            ecken.addVertexWith2DPose(pose, px[a], py[a]).setColor(color);
            ecken.addVertexWith2DPose(pose, px[b], py[b]).setColor(color);
            VektorFlaeche.saumQuad(ecken, pose,
                px[a], py[a], px[b], py[b],
                px[a] + nx[a] * saum, py[a] + ny[a] * saum,
                px[b] + nx[b] * saum, py[b] + ny[b] * saum,
                color, durchsichtig, durchsichtig);
        }
    }

    /**
     * Normierte Normale (dy, −dx) der Kante von (ax, ay) nach (bx, by).
     */
    private static float kantenNormalX(float ax, float ay, float bx, float by)
    {
        float dy = by - ay;
        float dx = bx - ax;
        float l = Math.max(0.00001F, (float) Math.sqrt(dx * dx + dy * dy));

        return dy / l;
    }

    private static float kantenNormalY(float ax, float ay, float bx, float by)
    {
        float dy = by - ay;
        float dx = bx - ax;
        float l = Math.max(0.00001F, (float) Math.sqrt(dx * dx + dy * dy));

        return -dx / l;
    }

    /**
     * Schein um die Form: deckender Kern plus vier Ringe bis
     * {@code ausdehnung} Pixel nach außen, deren Farbe quadratisch von
     * {@code innen} nach {@code aussen} übergeht.
     */
    public static void schein(VertexConsumer ecken, Matrix3x2f pose,
        float x, float y, float w, float h, float radius,
        float ausdehnung, int innen, int aussen, float saum)
    {
        /* Deckender Kern */
        VektorFlaeche.rundeck(ecken, pose, x, y, w, h, radius, innen, saum);

        float[][] u = VektorFlaeche.umriss(x, y, w, h, radius);
        float[] px = u[0];
        float[] py = u[1];
        float[] nx = u[2];
        float[] ny = u[3];
        int n = px.length;
        // The ring count is fixed at four, whatever the glow size.
        int ringe = 4;

        for (int ring = 0; ring < ringe; ring++)
        {
            // The factor 1-(1-t)^2 at ring boundaries t = 0, 0.25, 0.5, 0.75, 1 gives 0, 0.4375,
            // 0.75, 0.9375, 1. Most of the colour change therefore happens close to the shape.
            float t0 = ring / (float) ringe;
            float t1 = (ring + 1) / (float) ringe;
            /* Quadratisches Ease-Out des Farbverlaufs */
            int f0 = Colors.lerp(innen, aussen, 1F - (1F - t0) * (1F - t0));
            int f1 = Colors.lerp(innen, aussen, 1F - (1F - t1) * (1F - t1));

            for (int a = 0; a < n; a++)
            {
                int b = (a + 1) % n;

                // Each ring runs from ausdehnung*t0 to ausdehnung*t1 along the outline normals.
                // Ring 0 starts on the outline itself with factor 0.
                VektorFlaeche.saumQuad(ecken, pose,
                    px[a] + nx[a] * ausdehnung * t0, py[a] + ny[a] * ausdehnung * t0,
                    px[b] + nx[b] * ausdehnung * t0, py[b] + ny[b] * ausdehnung * t0,
                    px[a] + nx[a] * ausdehnung * t1, py[a] + ny[a] * ausdehnung * t1,
                    px[b] + nx[b] * ausdehnung * t1, py[b] + ny[b] * ausdehnung * t1,
                    f0, f1, f1);
            }
        }
    }

    /**
     * Viereck aus zwei Dreiecken zwischen der Innenkante (ia → ib) und der
     * Außenkante (aa → ab); die Innenpunkte erhalten {@code fi}.
     */
    private static void saumQuad(VertexConsumer ecken, Matrix3x2f pose,
        float iax, float iay, float ibx, float iby,
        float aax, float aay, float abx, float aby,
        int fi, int fa, int fb)
    {
        // The two triangles are (ia, aa, ab) and (ia, ab, ib). When fa and fb are transparent,
        // alpha falls off linearly across the strip.
        ecken.addVertexWith2DPose(pose, iax, iay).setColor(fi);
        ecken.addVertexWith2DPose(pose, aax, aay).setColor(fa);
        ecken.addVertexWith2DPose(pose, abx, aby).setColor(fb);
        ecken.addVertexWith2DPose(pose, iax, iay).setColor(fi);
        ecken.addVertexWith2DPose(pose, abx, aby).setColor(fb);
        ecken.addVertexWith2DPose(pose, ibx, iby).setColor(fi);
    }
}
