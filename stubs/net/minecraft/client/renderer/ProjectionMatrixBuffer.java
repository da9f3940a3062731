// Stand-in for the game's uploader of projection matrices (host; not rebuilt).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix4f;

public class ProjectionMatrixBuffer implements AutoCloseable
{
    private final String label;
    private Matrix4f lastMatrix;
    private GpuBufferSlice lastSlice;

    public ProjectionMatrixBuffer(String label)
    {
        this.label = label;
    }

    /** The projection uploaded as a uniform; the same matrix twice in a row gives the same slice. */
    public GpuBufferSlice getBuffer(Matrix4f matrix)
    {
        if (this.lastSlice != null && matrix.equals(this.lastMatrix))
        {
            return this.lastSlice;
        }

        ByteBuffer data = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder());

        matrix.get(0, data);
        this.lastMatrix = new Matrix4f(matrix);
        this.lastSlice = RenderSystem.getDevice().createCommandEncoder().transientMemory().uploadGpu(data, 16L, GpuBuffer.USAGE_UNIFORM);

        return this.lastSlice;
    }

    @Override
    public void close()
    {
        this.lastMatrix = null;
        this.lastSlice = null;
    }

    @Override
    public String toString()
    {
        return this.label;
    }
}
