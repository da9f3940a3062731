// Stand-in for the game's view of a GPU texture's mip range (host; not rebuilt).
package com.mojang.blaze3d.textures;

public abstract class GpuTextureView implements AutoCloseable
{
    private final GpuTexture texture;
    private final int baseMipLevel;
    private final int mipLevels;

    protected GpuTextureView(GpuTexture texture, int baseMipLevel, int mipLevels)
    {
        this.texture = texture;
        this.baseMipLevel = baseMipLevel;
        this.mipLevels = mipLevels;
    }

    public GpuTexture texture()
    {
        return this.texture;
    }

    public int baseMipLevel()
    {
        return this.baseMipLevel;
    }

    public int mipLevels()
    {
        return this.mipLevels;
    }

    /** Width of the view's mip level (0 is the view's base level). */
    public int getWidth(int mipLevel)
    {
        return this.texture.getWidth(this.baseMipLevel + mipLevel);
    }

    public int getHeight(int mipLevel)
    {
        return this.texture.getHeight(this.baseMipLevel + mipLevel);
    }

    public abstract boolean isClosed();

    @Override
    public abstract void close();
}
