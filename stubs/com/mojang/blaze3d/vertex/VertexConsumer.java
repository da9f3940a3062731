// Stand-in for the game's sink of vertices (host; not rebuilt).
package com.mojang.blaze3d.vertex;

import net.minecraft.client.resources.model.geometry.BakedQuad;

import org.joml.Matrix3x2fc;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * A vertex starts with addVertex; the setters fill the attributes of the latest vertex. Colours
 * given as one int are ARGB.
 */
public interface VertexConsumer
{
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    /** Overlay coordinates. */
    VertexConsumer setUv1(int u, int v);

    /** Light coordinates. */
    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    VertexConsumer setLineWidth(float width);

    default VertexConsumer addVertex(Matrix4fc pose, float x, float y, float z)
    {
        Vector3f position = pose.transformPosition(x, y, z, new Vector3f());

        return this.addVertex(position.x, position.y, position.z);
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z)
    {
        return this.addVertex(pose.pose(), x, y, z);
    }

    /** A GUI vertex: the 2D pose moves x and y, z is 0. */
    default VertexConsumer addVertexWith2DPose(Matrix3x2fc pose, float x, float y)
    {
        float px = pose.m00() * x + pose.m10() * y + pose.m20();
        float py = pose.m01() * x + pose.m11() * y + pose.m21();

        return this.addVertex(px, py, 0F);
    }

    default VertexConsumer setColor(int argb)
    {
        return this.setColor(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24);
    }

    default VertexConsumer setColor(float red, float green, float blue, float alpha)
    {
        return this.setColor((int) (red * 255F), (int) (green * 255F), (int) (blue * 255F), (int) (alpha * 255F));
    }

    /** Packed overlay coordinates (u in the low 16 bits, v in the high ones). */
    default VertexConsumer setOverlay(int overlay)
    {
        return this.setUv1(overlay & 0xFFFF, overlay >> 16 & 0xFFFF);
    }

    /** Packed light coordinates (block light in the low 16 bits, sky light in the high ones). */
    default VertexConsumer setLight(int light)
    {
        return this.setUv2(light & 0xFFFF, light >> 16 & 0xFFFF);
    }

    /** A normal turned by the pose's normal matrix and normalized. */
    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z)
    {
        Vector3f normal = pose.normal().transform(x, y, z, new Vector3f());

        if (normal.lengthSquared() > 0F)
        {
            normal.normalize();
        }

        return this.setNormal(normal.x, normal.y, normal.z);
    }

    /** The quad's four corners moved by the pose, with the instance's colour, light and overlay. */
    default void putBakedQuad(PoseStack.Pose pose, BakedQuad quad, QuadInstance instance)
    {
        for (int i = 0; i < 4; i++)
        {
            Vector3fc corner = quad.position(i);

            this.addVertex(pose, corner.x(), corner.y(), corner.z()).setColor(instance.color()).setLight(instance.lightCoords()).setOverlay(instance.overlayCoords());
        }
    }

    /** The quad's four corners moved by (x, y, z), with the instance's colour, light and overlay. */
    default void putBlockBakedQuad(float x, float y, float z, BakedQuad quad, QuadInstance instance)
    {
        for (int i = 0; i < 4; i++)
        {
            Vector3fc corner = quad.position(i);

            this.addVertex(x + corner.x(), y + corner.y(), z + corner.z()).setColor(instance.color()).setLight(instance.lightCoords()).setOverlay(instance.overlayCoords());
        }
    }
}
