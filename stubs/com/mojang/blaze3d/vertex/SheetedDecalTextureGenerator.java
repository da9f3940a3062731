// Stand-in for the game's decal texture projector (host; not rebuilt): the vertices pass on unchanged, the stand-in projects no texture.
package com.mojang.blaze3d.vertex;

public class SheetedDecalTextureGenerator implements VertexConsumer
{
    private final VertexConsumer delegate;

    /**
     * The camera pose and texture scale are ignored, and the UVs pass on as given; the game's
     * generator uses them to project decal UVs from vertex positions.
     */
    public SheetedDecalTextureGenerator(VertexConsumer delegate, PoseStack.Pose cameraPose, float textureScale)
    {
        this.delegate = delegate;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z)
    {
        this.delegate.addVertex(x, y, z);

        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha)
    {
        this.delegate.setColor(red, green, blue, alpha);

        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v)
    {
        this.delegate.setUv(u, v);

        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v)
    {
        this.delegate.setUv1(u, v);

        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v)
    {
        this.delegate.setUv2(u, v);

        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z)
    {
        this.delegate.setNormal(x, y, z);

        return this;
    }

    @Override
    public VertexConsumer setLineWidth(float width)
    {
        this.delegate.setLineWidth(width);

        return this;
    }
}
