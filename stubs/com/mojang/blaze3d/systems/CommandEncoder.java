// Stand-in for the game's GPU command encoder (host; not rebuilt): clears and writes happen in the GL context, render passes draw nothing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.opengl.GlBuffer;
import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.joml.Vector4fc;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

public class CommandEncoder
{
    private final GpuDevice device;

    CommandEncoder(GpuDevice device)
    {
        this.device = device;
    }

    /** A pass on a colour target, first cleared to the colour when one is given. */
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, Optional<Vector4fc> clearColor)
    {
        return this.createRenderPass(label, colorTexture, clearColor, null, OptionalDouble.empty());
    }

    /** A pass on colour and depth targets, each first cleared when a clear value is given. */
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, Optional<Vector4fc> clearColor, GpuTextureView depthTexture, OptionalDouble clearDepth)
    {
        if (colorTexture == null)
        {
            throw new IllegalArgumentException("A render pass needs a colour target");
        }

        if (clearColor.isPresent() || (depthTexture != null && clearDepth.isPresent()))
        {
            this.clear(clearColor.isPresent() ? colorTexture.texture() : null, clearColor.orElse(null),
                depthTexture != null && clearDepth.isPresent() ? depthTexture.texture() : null, clearDepth.orElse(0D));
        }

        return new RenderPass();
    }

    /** As above, drawing only into the given area. */
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, Optional<Vector4fc> clearColor, GpuTextureView depthTexture, OptionalDouble clearDepth, RenderPass.RenderArea area)
    {
        return this.createRenderPass(label, colorTexture, clearColor, depthTexture, clearDepth);
    }

    /** Sets every texel of the colour texture to the colour (red, green, blue, alpha in 0..1). */
    public void clearColorTexture(GpuTexture texture, Vector4fc color)
    {
        this.clear(texture, color, null, 0D);
    }

    public void clearColorAndDepthTextures(GpuTexture colorTexture, Vector4fc color, GpuTexture depthTexture, double depth)
    {
        this.clear(colorTexture, color, depthTexture, depth);
    }

    /** Writes the remaining bytes of the data at the start of the slice. */
    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data)
    {
        if (data.remaining() > slice.length())
        {
            throw new IllegalArgumentException("Writing " + data.remaining() + " bytes into a slice of " + slice.length());
        }

        ((GlBuffer) slice.buffer()).write(slice.offset(), data);
    }

    public TransientMemory transientMemory()
    {
        return new TransientMemory();
    }

    /**
     * None of the clears that reach this method check whether a texture is already closed; the
     * game's encoder throws an IllegalStateException for a closed texture.
     */
    private void clear(GpuTexture color, Vector4fc clearColor, GpuTexture depth, double clearDepth)
    {
        if (!this.device.isGl())
        {
            return;
        }

        int previous = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int framebuffer = GL30.glGenFramebuffers();
        boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        int bits = 0;

        try (MemoryStack stack = MemoryStack.stackPush())
        {
            FloatBuffer colorValue = stack.mallocFloat(4);
            ByteBuffer colorMask = stack.malloc(4);
            DoubleBuffer depthValue = stack.mallocDouble(1);

            GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, colorValue);
            GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, colorMask);
            GL11.glGetDoublev(GL11.GL_DEPTH_CLEAR_VALUE, depthValue);

            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer);

            if (color != null)
            {
                GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, ((GlTexture) color).glId(), 0);
                GL11.glClearColor(clearColor.x(), clearColor.y(), clearColor.z(), clearColor.w());
                bits |= GL11.GL_COLOR_BUFFER_BIT;
            }
            else
            {
                GL11.glDrawBuffer(GL11.GL_NONE);
            }

            if (depth != null)
            {
                GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, ((GlTexture) depth).glId(), 0);
                GL11.glClearDepth(clearDepth);
                bits |= GL11.GL_DEPTH_BUFFER_BIT;
            }

            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glColorMask(true, true, true, true);
            GL11.glDepthMask(true);

            if (GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER) == GL30.GL_FRAMEBUFFER_COMPLETE)
            {
                GL11.glClear(bits);
            }

            GL11.glClearColor(colorValue.get(0), colorValue.get(1), colorValue.get(2), colorValue.get(3));
            GL11.glColorMask(colorMask.get(0) != 0, colorMask.get(1) != 0, colorMask.get(2) != 0, colorMask.get(3) != 0);
            GL11.glClearDepth(depthValue.get(0));
        }
        finally
        {
            GL11.glDepthMask(depthMask);

            if (scissor)
            {
                GL11.glEnable(GL11.GL_SCISSOR_TEST);
            }

            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previous);
            GL30.glDeleteFramebuffers(framebuffer);
        }
    }

    /** Short-lived uniform and vertex data for the current frame, kept in memory. */
    public static class TransientMemory
    {
        TransientMemory()
        {}

        /** A slice holding a copy of the remaining bytes of the data. */
        public GpuBufferSlice uploadGpu(ByteBuffer data, long alignment, int usage)
        {
            return new MemoryBuffer(usage, data).slice();
        }
    }

    private static class MemoryBuffer extends GpuBuffer
    {
        private final ByteBuffer data;
        private boolean closed;

        private MemoryBuffer(int usage, ByteBuffer data)
        {
            super(usage, data.remaining());

            this.data = ByteBuffer.allocate(data.remaining()).put(data.duplicate()).flip();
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
}
