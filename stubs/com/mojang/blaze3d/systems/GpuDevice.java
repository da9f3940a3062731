// Stand-in for the game's GPU device (host; not rebuilt): OpenGL objects when the window has a GL context, plain data without one.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.opengl.GlBuffer;
import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.opengl.GlTextureView;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;

public class GpuDevice
{
    private final boolean gl;

    GpuDevice(boolean gl)
    {
        this.gl = gl;
    }

    /** True when objects are made in a real OpenGL context. */
    boolean isGl()
    {
        return this.gl;
    }

    public CommandEncoder createCommandEncoder()
    {
        return new CommandEncoder(this);
    }

    /** A zero-filled buffer of the given size. */
    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size)
    {
        if (!this.gl)
        {
            return new GlBuffer(usage, size, 0);
        }

        int handle = GL15.glGenBuffers();
        int previous = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);

        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, handle);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, size, GL15.GL_DYNAMIC_DRAW);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previous);

        return new GlBuffer(usage, size, handle);
    }

    /** A buffer holding the remaining bytes of the data. */
    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data)
    {
        GlBuffer buffer = (GlBuffer) this.createBuffer(label, usage, data.remaining());

        buffer.write(0L, data);

        return buffer;
    }

    /** A texture of the given size, its contents undefined until written or cleared. */
    public GpuTexture createTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels)
    {
        if (width <= 0 || height <= 0)
        {
            throw new IllegalArgumentException("Texture size must be positive, got " + width + "x" + height);
        }

        String name = label == null ? null : label.get();

        if (!this.gl)
        {
            return new GlTexture(usage, name, format, width, height, depthOrLayers, mipLevels, 0);
        }

        int id = GL11.glGenTextures();
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        // With a pixel unpack buffer bound, the null data below would be read as an offset into it.
        int unpackBuffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);

        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, mipLevels - 1);

        for (int level = 0; level < mipLevels; level++)
        {
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, level, format.glInternalFormat(), Math.max(1, width >> level), Math.max(1, height >> level), 0,
                format.glPixelFormat(), format.glType(), (ByteBuffer) null);
        }

        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpackBuffer);

        return new GlTexture(usage, name, format, width, height, depthOrLayers, mipLevels, id);
    }

    /** A view of all mip levels of the texture. */
    public GpuTextureView createTextureView(GpuTexture texture)
    {
        return new GlTextureView((GlTexture) texture, 0, texture.getMipLevels());
    }
}
