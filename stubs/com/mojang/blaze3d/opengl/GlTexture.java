// Stand-in for the game's OpenGL texture (host; not rebuilt).
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.textures.GpuTexture;

import org.lwjgl.opengl.GL11;

public class GlTexture extends GpuTexture
{
    /** The GL texture name; 0 when there is no GL context (headless). */
    protected final int id;
    private boolean closed;

    public GlTexture(int usage, String label, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels, int id)
    {
        super(usage, label, format, width, height, depthOrLayers, mipLevels);

        this.id = id;
    }

    public int glId()
    {
        return this.id;
    }

    @Override
    public boolean isClosed()
    {
        return this.closed;
    }

    @Override
    public void close()
    {
        if (this.closed)
        {
            return;
        }

        this.closed = true;

        if (this.id != 0)
        {
            GL11.glDeleteTextures(this.id);
        }
    }
}
