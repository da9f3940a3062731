/*
 * Owns one lazily created 2048×2048 RGBA8 GL texture. The first bindAtlas call generates, binds
 * and allocates it with nearest filtering, and later calls only bind it. Id 0 means not yet
 * created, so getAtlasGlId returns 0 before the first bind.
 */
package com.norraria.bbstools.perf;

import org.lwjgl.opengl.GL11;

/**
 * The texture atlas crowd replays draw from ({@link BBSPerfConfig#ENABLE_TEXTURE_ATLAS}). Its GL
 * texture is created on the first bind.
 */
public final class CrowdTextureAtlas
{
    public static final int SIZE = 2048;

    private int atlasGlId;

    public void bindAtlas()
    {
        if (this.atlasGlId == 0)
        {
            this.atlasGlId = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, this.atlasGlId);
            // A null buffer reserves the storage without uploading any texels.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, SIZE, SIZE, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (java.nio.ByteBuffer) null);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);

            // The new texture is already bound from the creation step.
            return;
        }

        GL11.glBindTexture(GL11.GL_TEXTURE_2D, this.atlasGlId);
    }

    public int getAtlasGlId()
    {
        return this.atlasGlId;
    }
}
