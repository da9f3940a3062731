// Stand-in for the game's GPU texture (host; not rebuilt).
package com.mojang.blaze3d.textures;

import com.mojang.blaze3d.GpuFormat;

public abstract class GpuTexture implements AutoCloseable
{
    public static final int USAGE_COPY_DST = 1;
    public static final int USAGE_COPY_SRC = 2;
    public static final int USAGE_TEXTURE_BINDING = 4;
    public static final int USAGE_RENDER_ATTACHMENT = 8;

    private final String label;
    private final GpuFormat format;
    private final int width;
    private final int height;
    private final int mipLevels;

    /**
     * The usage and depthOrLayers arguments are dropped in this stub, while the game's texture
     * keeps both and reports them through its getters.
     */
    protected GpuTexture(int usage, String label, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels)
    {
        this.label = label;
        this.format = format;
        this.width = width;
        this.height = height;
        this.mipLevels = mipLevels;
    }

    /** Width of the given mip level (level 0 is the full size). */
    public int getWidth(int mipLevel)
    {
        return Math.max(1, this.width >> mipLevel);
    }

    public int getHeight(int mipLevel)
    {
        return Math.max(1, this.height >> mipLevel);
    }

    public int getMipLevels()
    {
        return this.mipLevels;
    }

    public abstract boolean isClosed();

    @Override
    public String toString()
    {
        return "GpuTexture[" + this.label + ", " + this.format + ", " + this.width + "x" + this.height + "]";
    }

    @Override
    public abstract void close();
}
