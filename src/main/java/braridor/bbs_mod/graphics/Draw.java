/*
 * Writes filled shapes into a vertex consumer as plain triangles, each vertex holding only a
 * position, transformed by the top pose of the stack, and a colour. The box, ring-piece and sphere
 * builders work out four corners for each face plus an outward direction, and hand them to quad.
 * quad reverses the corner order when the face would point inward, then emits two triangles
 * through ecke. fillQuad skips that check and emits the corners exactly as given. No state is kept
 * between calls.
 */
package braridor.bbs_mod.graphics;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import braridor.bbs_mod.utils.Axis;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Solid shapes as triangles (POSITION_COLOR, six vertices per quad), each
 * face wound counter-clockwise as seen from outside.
 */
public class Draw
{
    /** A box between the two corners, colour as ARGB. */
    public static void fillBox(VertexConsumer builder, PoseStack stack, float x1, float y1, float z1, float x2, float y2, float z2, int argb)
    {
        // The unsigned shift keeps the alpha byte positive; for example, 0x80FF0000 gives r 1, g
        // 0, b 0 and a 128/255, about 0.5.
        fillBox(builder, stack, x1, y1, z1, x2, y2, z2, (argb >> 16 & 0xFF) / 255F, (argb >> 8 & 0xFF) / 255F, (argb & 0xFF) / 255F, (argb >>> 24) / 255F);
    }

    /** An opaque box between the two corners. */
    public static void fillBox(VertexConsumer builder, PoseStack stack, float x1, float y1, float z1, float x2, float y2, float z2, float r, float g, float b)
    {
        fillBox(builder, stack, x1, y1, z1, x2, y2, z2, r, g, b, 1F);
    }

    /**
     * Builds six faces from the eight corners, so the corners may be given in either order on each
     * axis.
     */
    public static void fillBox(VertexConsumer builder, PoseStack stack, float x1, float y1, float z1, float x2, float y2, float z2, float r, float g, float b, float a)
    {
        Matrix4f matrix = stack.last().pose();
        // The box centre gives each face its outward direction, so quad can fix the winding
        // whichever corner is larger.
        Vector3f mitte = new Vector3f((x1 + x2) / 2F, (y1 + y2) / 2F, (z1 + z2) / 2F);
        // Corners 0 to 3 lie at z1 and corners 4 to 7 at z2, each set going round x1y1, x2y1,
        // x2y2, x1y2.
        float[][] ecken = {
            {x1, y1, z1}, {x2, y1, z1}, {x2, y2, z1}, {x1, y2, z1},
            {x1, y1, z2}, {x2, y1, z2}, {x2, y2, z2}, {x1, y2, z2}
        };
        // Each row walks one face around its edge: the x2 side, x1 side, y2 side, y1 side, z2 side
        // and z1 side.
        int[][] seiten = {{1, 2, 6, 5}, {0, 4, 7, 3}, {3, 7, 6, 2}, {0, 1, 5, 4}, {4, 5, 6, 7}, {0, 3, 2, 1}};

        for (int[] seite : seiten)
        {
            Vector3f a0 = vektor(ecken[seite[0]]);
            Vector3f a1 = vektor(ecken[seite[1]]);
            Vector3f a2 = vektor(ecken[seite[2]]);
            Vector3f a3 = vektor(ecken[seite[3]]);
            // For a box from 0 to 2 on each axis, the x2 face centre (2,1,1) minus the centre
            // (1,1,1) gives (1,0,0).
            Vector3f aussen = new Vector3f(a0).add(a1).add(a2).add(a3).div(4F).sub(mitte);

            quad(builder, matrix, a0, a1, a2, a3, aussen, r, g, b, a);
        }
    }

    /** A quad through the four corners in order (two triangles 1-2-3 and 1-3-4). */
    public static void fillQuad(VertexConsumer builder, PoseStack stack, float x1, float y1, float z1, float x2, float y2, float z2,
        float x3, float y3, float z3, float x4, float y4, float z4, float r, float g, float b, float a)
    {
        // The winding is not corrected here, so the caller's corner order decides which side faces
        // front.
        Matrix4f matrix = stack.last().pose();

        ecke(builder, matrix, x1, y1, z1, r, g, b, a);
        ecke(builder, matrix, x2, y2, z2, r, g, b, a);
        ecke(builder, matrix, x3, y3, z3, r, g, b, a);
        ecke(builder, matrix, x1, y1, z1, r, g, b, a);
        ecke(builder, matrix, x3, y3, z3, r, g, b, a);
        ecke(builder, matrix, x4, y4, z4, r, g, b, a);
    }

    /**
     * A ring piece around the axis through the origin: a tube with a square
     * cross-section of the given thickness, centred on the radius, from
     * {@code startDeg} over {@code sweepDeg} degrees. The ring lies in the
     * plane across the axis (Y: the XZ plane).
     */
    public static void arc3D(VertexConsumer builder, PoseStack stack, Axis axis, float radius, float thickness, float r, float g, float b, float startDeg, float sweepDeg)
    {
        Matrix4f matrix = stack.last().pose();
        // There is one segment per started 5 degrees and never fewer than one; a sweep of 90 gives
        // 18, 7 gives 2, and 0 gives 1.
        int segmente = Math.max(1, (int) Math.ceil(Math.abs(sweepDeg) / 5F));
        float halb = thickness / 2F;
        // For radius 1 and thickness 0.2, the inner and outer radii are 0.9 and 1.1.
        float innen = radius - halb;
        float aussen = radius + halb;

        for (int i = 0; i < segmente; i++)
        {
            // Interpolating from startDeg, a negative sweep walks backward around the axis.
            double w0 = Math.toRadians(startDeg + sweepDeg * i / segmente);
            double w1 = Math.toRadians(startDeg + sweepDeg * (i + 1) / segmente);
            float c0 = (float) Math.cos(w0);
            float s0 = (float) Math.sin(w0);
            float c1 = (float) Math.cos(w1);
            float s1 = (float) Math.sin(w1);
            // The middle angle of the segment gives the outward radial direction used to orient
            // its faces.
            float cm = (float) Math.cos((w0 + w1) / 2D);
            float sm = (float) Math.sin((w0 + w1) / 2D);

            // Eight corners: inner or outer radius, below or above the ring plane, at the
            // segment's start or end angle.
            Vector3f ia0 = ring(axis, c0 * innen, -halb, s0 * innen);
            Vector3f ib0 = ring(axis, c0 * innen, halb, s0 * innen);
            Vector3f oa0 = ring(axis, c0 * aussen, -halb, s0 * aussen);
            Vector3f ob0 = ring(axis, c0 * aussen, halb, s0 * aussen);
            Vector3f ia1 = ring(axis, c1 * innen, -halb, s1 * innen);
            Vector3f ib1 = ring(axis, c1 * innen, halb, s1 * innen);
            Vector3f oa1 = ring(axis, c1 * aussen, -halb, s1 * aussen);
            Vector3f ob1 = ring(axis, c1 * aussen, halb, s1 * aussen);
            Vector3f radial = ring(axis, cm, 0F, sm);
            Vector3f oben = ring(axis, 0F, 1F, 0F);

            // The outer, inner, top and bottom walls are drawn; the open ends of the arc get no
            // caps.
            quad(builder, matrix, oa0, oa1, ob1, ob0, radial, r, g, b, 1F);
            quad(builder, matrix, ia0, ia1, ib1, ib0, new Vector3f(radial).negate(), r, g, b, 1F);
            quad(builder, matrix, ib0, ib1, ob1, ob0, oben, r, g, b, 1F);
            quad(builder, matrix, ia0, ia1, oa1, oa0, new Vector3f(oben).negate(), r, g, b, 1F);
        }
    }

    /** A sphere around the origin from rings (latitude) by segments (longitude). */
    public static void sphere(VertexConsumer builder, PoseStack stack, float radius, int rings, int segments, float r, float g, float b, float a)
    {
        Matrix4f matrix = stack.last().pose();

        // With zero rings or segments the loops do not run and nothing is drawn.
        for (int ring = 0; ring < rings; ring++)
        {
            // phi runs from 0 at the top pole to pi at the bottom pole, and theta runs once
            // around.
            double phi0 = Math.PI * ring / rings;
            double phi1 = Math.PI * (ring + 1) / rings;

            for (int segment = 0; segment < segments; segment++)
            {
                double theta0 = 2D * Math.PI * segment / segments;
                double theta1 = 2D * Math.PI * (segment + 1) / segments;
                Vector3f p00 = kugel(radius, phi0, theta0);
                Vector3f p01 = kugel(radius, phi0, theta1);
                Vector3f p10 = kugel(radius, phi1, theta0);
                Vector3f p11 = kugel(radius, phi1, theta1);
                // The cell's middle direction on the unit sphere points outward for quad's winding
                // check.
                Vector3f aussen = kugel(1F, (phi0 + phi1) / 2D, (theta0 + theta1) / 2D);

                quad(builder, matrix, p00, p10, p11, p01, aussen, r, g, b, a);
            }
        }
    }

    /** The ring's local point (in-plane a and c, height h along the axis) as a point in space; the turn keeps handedness. */
    private static Vector3f ring(Axis axis, float a, float h, float c)
    {
        return switch (axis)
        {
            // For X, the local point (a 1, h 0, c 0) becomes (0,0,1).
            case X -> new Vector3f(h, c, a);
            case Z -> new Vector3f(c, a, h);
            default -> new Vector3f(a, h, c);
        };
    }

    private static Vector3f kugel(float radius, double phi, double theta)
    {
        // phi 0 gives (0, radius, 0); phi pi/2 with theta 0 gives (radius, 0, 0).
        return new Vector3f((float) (Math.sin(phi) * Math.cos(theta)), (float) Math.cos(phi), (float) (Math.sin(phi) * Math.sin(theta))).mul(radius);
    }

    private static Vector3f vektor(float[] punkt)
    {
        return new Vector3f(punkt[0], punkt[1], punkt[2]);
    }

    /** Two triangles, turned so that their front faces the given outward direction. */
    private static void quad(VertexConsumer builder, Matrix4f matrix, Vector3f p1, Vector3f p2, Vector3f p3, Vector3f p4, Vector3f aussen, float r, float g, float b, float a)
    {
        // The first triangle's normal follows the right-hand rule, so it points toward the side
        // from which p1, p2, p3 run counter-clockwise.
        Vector3f normale = new Vector3f(p2).sub(p1).cross(new Vector3f(p3).sub(p1));

        // A collapsed first triangle gives no direction, as at the sphere's bottom pole where p2
        // and p3 coincide, so the second triangle is used.
        if (normale.lengthSquared() < 1e-12F)
        {
            normale = new Vector3f(p3).sub(p1).cross(new Vector3f(p4).sub(p1));
        }

        // Swapping p2 and p4 turns the order p1-p2-p3-p4 into p1-p4-p3-p2, which reverses both
        // triangles.
        if (normale.dot(aussen) < 0F)
        {
            Vector3f tausch = p2;

            p2 = p4;
            p4 = tausch;
        }

        // Both triangles share the diagonal p1 to p3.
        ecke(builder, matrix, p1.x, p1.y, p1.z, r, g, b, a);
        ecke(builder, matrix, p2.x, p2.y, p2.z, r, g, b, a);
        ecke(builder, matrix, p3.x, p3.y, p3.z, r, g, b, a);
        ecke(builder, matrix, p1.x, p1.y, p1.z, r, g, b, a);
        ecke(builder, matrix, p3.x, p3.y, p3.z, r, g, b, a);
        ecke(builder, matrix, p4.x, p4.y, p4.z, r, g, b, a);
    }

    private static void ecke(VertexConsumer builder, Matrix4f matrix, float x, float y, float z, float r, float g, float b, float a)
    {
        // addVertex with the matrix transforms the position before the colour is set.
        builder.addVertex(matrix, x, y, z).setColor(r, g, b, a);
    }
}
