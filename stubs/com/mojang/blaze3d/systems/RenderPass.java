// Stand-in for the game's render pass (host; not rebuilt): bindings are taken, and a draw does nothing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

public class RenderPass implements AutoCloseable
{
    private RenderPipeline pipeline;
    private GpuBuffer indexBuffer;
    private boolean closed;

    RenderPass()
    {}

    public void setPipeline(RenderPipeline pipeline)
    {
        this.checkOpen();
        this.pipeline = pipeline;
    }

    public void bindTexture(String name, GpuTextureView texture, GpuSampler sampler)
    {
        // The texture and sampler are not stored: this stub only checks that the pass is open,
        // whereas the game's pass keeps the binding for its later draws.
        this.checkOpen();
    }

    public void setUniform(String name, GpuBuffer buffer)
    {
        // The buffer is dropped after the open check, and so is the slice in the overload below;
        // the game's pass records uniforms for its draws.
        this.checkOpen();
    }

    public void setUniform(String name, GpuBufferSlice slice)
    {
        this.checkOpen();
    }

    public void setVertexBuffer(int slot, GpuBufferSlice slice)
    {
        this.checkOpen();
    }

    public void setIndexBuffer(GpuBuffer buffer, IndexType type)
    {
        this.checkOpen();
        this.indexBuffer = buffer;
    }

    /** Draws nothing: the stand-in has no shaders. */
    public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance)
    {
        this.checkDraw();
    }

    /** Draws nothing: the stand-in has no shaders. */
    public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance)
    {
        this.checkDraw();

        if (this.indexBuffer == null)
        {
            throw new IllegalStateException("No index buffer set");
        }
    }

    @Override
    public void close()
    {
        this.closed = true;
    }

    private void checkDraw()
    {
        this.checkOpen();

        if (this.pipeline == null)
        {
            throw new IllegalStateException("No pipeline set");
        }
    }

    private void checkOpen()
    {
        if (this.closed)
        {
            throw new IllegalStateException("Render pass already closed");
        }
    }

    /** The part of the target a pass draws into, in pixels. */
    public record RenderArea(int x, int y, int width, int height)
    {}
}
