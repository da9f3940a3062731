// Stand-in for the game's per-draw transform uniforms (host; not rebuilt).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix4fc;
import org.joml.Vector4fc;

public class DynamicUniforms
{
    /** A std140 mat4 followed by a vec4. */
    private static final int SIZE = 80;

    /** Uploads the model-view matrix and the colour modulator for one draw. */
    public GpuBufferSlice writeTransform(Matrix4fc modelView, Vector4fc colorModulator)
    {
        ByteBuffer data = ByteBuffer.allocateDirect(SIZE).order(ByteOrder.nativeOrder());

        modelView.get(0, data);
        colorModulator.get(64, data);

        return RenderSystem.getDevice().createCommandEncoder().transientMemory().uploadGpu(data, 16L, GpuBuffer.USAGE_UNIFORM);
    }
}
