// Stand-in for the game's GPU data formats of textures and vertex attributes (host; not rebuilt).
package com.mojang.blaze3d;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public enum GpuFormat
{
    RGBA8_UNORM(4, 4, GL11.GL_UNSIGNED_BYTE),
    RGB8_SNORM(4, 3, GL11.GL_BYTE),
    RG16_SINT(4, 2, GL11.GL_SHORT),
    R32_FLOAT(4, 1, GL11.GL_FLOAT),
    RG32_FLOAT(8, 2, GL11.GL_FLOAT),
    RGB32_FLOAT(12, 3, GL11.GL_FLOAT),
    RGBA32_FLOAT(16, 4, GL11.GL_FLOAT),
    RG32_SINT(8, 2, GL11.GL_INT),
    RGBA32_SINT(16, 4, GL11.GL_INT),
    DEPTH32_FLOAT(4, 1, GL11.GL_FLOAT);

    private final int size;
    private final int components;
    private final int glType;

    GpuFormat(int size, int components, int glType)
    {
        this.size = size;
        this.components = components;
        this.glType = glType;
    }

    /** Bytes per element (per texel or per vertex attribute). */
    public int size()
    {
        return this.size;
    }

    public int components()
    {
        return this.components;
    }

    public boolean hasDepthAspect()
    {
        return this == DEPTH32_FLOAT;
    }

    /** The GL component type (GL_FLOAT, GL_UNSIGNED_BYTE, ...). */
    public int glType()
    {
        return this.glType;
    }

    /** The GL internal texture format. */
    public int glInternalFormat()
    {
        return switch (this)
        {
            case DEPTH32_FLOAT -> GL30.GL_DEPTH_COMPONENT32F;
            case RGBA32_FLOAT -> GL30.GL_RGBA32F;
            case R32_FLOAT -> GL30.GL_R32F;
            case RG32_FLOAT -> GL30.GL_RG32F;
            case RGB32_FLOAT -> GL30.GL_RGB32F;
            default -> GL11.GL_RGBA8;
        };
    }

    /** The GL pixel transfer format. */
    public int glPixelFormat()
    {
        return switch (this)
        {
            case DEPTH32_FLOAT -> GL11.GL_DEPTH_COMPONENT;
            case R32_FLOAT -> GL11.GL_RED;
            case RG32_FLOAT, RG16_SINT, RG32_SINT -> GL30.GL_RG;
            case RGB32_FLOAT, RGB8_SNORM -> GL11.GL_RGB;
            default -> GL11.GL_RGBA;
        };
    }
}
