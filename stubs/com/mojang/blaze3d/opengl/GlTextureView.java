// Stand-in for the game's OpenGL texture view (host; not rebuilt).
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.textures.GpuTextureView;

public class GlTextureView extends GpuTextureView
{
    private boolean closed;

    public GlTextureView(GlTexture texture, int baseMipLevel, int mipLevels)
    {
        super(texture, baseMipLevel, mipLevels);
    }

    @Override
    public GlTexture texture()
    {
        return (GlTexture) super.texture();
    }

    /** The GL name of the viewed texture. */
    public int glId()
    {
        return this.texture().glId();
    }

    @Override
    public boolean isClosed()
    {
        return this.closed;
    }

    @Override
    public void close()
    {
        this.closed = true;
    }
}
