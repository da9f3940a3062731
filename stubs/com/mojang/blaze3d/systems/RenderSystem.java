// Stand-in for the game's render system state (host; not rebuilt).
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DynamicUniforms;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public final class RenderSystem
{
    /** When set, draws that name no target go into these textures instead of the main target. */
    public static GpuTextureView outputColorTextureOverride;
    public static GpuTextureView outputDepthTextureOverride;

    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);
    private static final SamplerCache SAMPLER_CACHE = new SamplerCache();
    private static final DynamicUniforms DYNAMIC_UNIFORMS = new DynamicUniforms();
    private static final ScissorState SCISSOR_FOR_RENDER_TYPE_DRAWS = new ScissorState();
    private static final Map<PrimitiveTopology, AutoStorageIndexBuffer> SEQUENTIAL_BUFFERS = new EnumMap<>(PrimitiveTopology.class);

    private static Thread renderThread;
    private static GpuDevice device;
    private static GpuBufferSlice projectionMatrixBuffer;
    private static ProjectionType projectionType = ProjectionType.PERSPECTIVE;
    private static GpuBufferSlice savedProjectionMatrixBuffer;
    private static ProjectionType savedProjectionType = ProjectionType.PERSPECTIVE;
    private static GpuBufferSlice shaderLights;
    private static GpuBufferSlice shaderFog;
    private static GpuBuffer globalSettingsUniform;

    private RenderSystem()
    {}

    /** Makes the calling thread the render thread (the game does this on the thread that opens the window). */
    public static void initRenderThread()
    {
        renderThread = Thread.currentThread();
    }

    /** True on the render thread; before the game has one, every thread counts. */
    public static boolean isOnRenderThread()
    {
        return renderThread == null || renderThread == Thread.currentThread();
    }

    public static void assertOnRenderThread()
    {
        if (!isOnRenderThread())
        {
            throw new IllegalStateException("Rendersystem called from wrong thread " + Thread.currentThread().getName());
        }
    }

    /**
     * The GPU device: OpenGL when the game's window has a context, otherwise plain data. It is
     * made once the game exists; before that a headless device is handed out each time.
     */
    public static GpuDevice getDevice()
    {
        if (device != null)
        {
            return device;
        }

        Minecraft minecraft = Minecraft.getInstance();

        if (minecraft == null)
        {
            return new GpuDevice(false);
        }

        device = new GpuDevice(minecraft.getWindow().handle() != 0L);

        return device;
    }

    public static Matrix4fStack getModelViewStack()
    {
        return MODEL_VIEW_STACK;
    }

    public static Matrix4f getModelViewMatrixCopy()
    {
        return new Matrix4f(MODEL_VIEW_STACK);
    }

    public static void setProjectionMatrix(GpuBufferSlice buffer, ProjectionType type)
    {
        projectionMatrixBuffer = buffer;
        projectionType = type;
    }

    public static GpuBufferSlice getProjectionMatrixBuffer()
    {
        return projectionMatrixBuffer;
    }

    public static ProjectionType getProjectionType()
    {
        return projectionType;
    }

    /** Keeps the current projection in the one backup slot. */
    public static void backupProjectionMatrix()
    {
        savedProjectionMatrixBuffer = projectionMatrixBuffer;
        savedProjectionType = projectionType;
    }

    public static void restoreProjectionMatrix()
    {
        projectionMatrixBuffer = savedProjectionMatrixBuffer;
        projectionType = savedProjectionType;
    }

    public static void setShaderLights(GpuBufferSlice lights)
    {
        shaderLights = lights;
    }

    public static GpuBufferSlice getShaderLights()
    {
        return shaderLights;
    }

    /** The fog uniform of the frame; null until the game's fog is set up. */
    public static GpuBufferSlice getShaderFog()
    {
        return shaderFog;
    }

    /** The global settings uniform of the frame; null until the game sets it up. */
    public static GpuBuffer getGlobalSettingsUniform()
    {
        return globalSettingsUniform;
    }

    public static SamplerCache getSamplerCache()
    {
        return SAMPLER_CACHE;
    }

    public static DynamicUniforms getDynamicUniforms()
    {
        return DYNAMIC_UNIFORMS;
    }

    /** Binds the frame's projection, fog, global and lighting uniforms that are set. */
    public static void bindDefaultUniforms(RenderPass pass)
    {
        if (projectionMatrixBuffer != null)
        {
            pass.setUniform("Projection", projectionMatrixBuffer);
        }

        if (shaderFog != null)
        {
            pass.setUniform("Fog", shaderFog);
        }

        if (globalSettingsUniform != null)
        {
            pass.setUniform("Globals", globalSettingsUniform);
        }

        if (shaderLights != null)
        {
            pass.setUniform("Lighting", shaderLights);
        }
    }

    /** The shared index buffer that draws meshes of this topology in vertex order. */
    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology)
    {
        return SEQUENTIAL_BUFFERS.computeIfAbsent(topology, AutoStorageIndexBuffer::new);
    }

    public static ScissorState getScissorStateForRenderTypeDraws()
    {
        return SCISSOR_FOR_RENDER_TYPE_DRAWS;
    }

    public static void enableScissorForRenderTypeDraws(int x, int y, int width, int height)
    {
        SCISSOR_FOR_RENDER_TYPE_DRAWS.enable(x, y, width, height);
    }

    public static void disableScissorForRenderTypeDraws()
    {
        SCISSOR_FOR_RENDER_TYPE_DRAWS.disable();
    }

    /** Indices 0, 1, 2, ... (two triangles per quad for QUADS), grown on demand. */
    public static final class AutoStorageIndexBuffer
    {
        private final PrimitiveTopology topology;
        private GpuBuffer buffer;
        private IndexType type = IndexType.SHORT;
        private int indexCount;

        private AutoStorageIndexBuffer(PrimitiveTopology topology)
        {
            this.topology = topology;
        }

        /** A buffer with at least the given number of indices. */
        public GpuBuffer getBuffer(int indexCount)
        {
            if (this.buffer == null || indexCount > this.indexCount)
            {
                int count = Math.max(indexCount, this.indexCount * 2);
                int vertices = count / this.topology.indexCount * this.topology.vertexCount + this.topology.vertexCount;
                IndexType type = IndexType.least(vertices);
                ByteBuffer data = ByteBuffer.allocateDirect(count * type.bytes).order(ByteOrder.nativeOrder());

                for (int i = 0; i < count; i++)
                {
                    int index = this.index(i);

                    if (type == IndexType.SHORT)
                    {
                        data.putShort((short) index);
                    }
                    else
                    {
                        data.putInt(index);
                    }
                }

                if (this.buffer != null)
                {
                    this.buffer.close();
                }

                this.buffer = getDevice().createBuffer(() -> "Auto storage index buffer", GpuBuffer.USAGE_INDEX, data.flip());
                this.type = type;
                this.indexCount = count;
            }

            return this.buffer;
        }

        public IndexType type()
        {
            return this.type;
        }

        private int index(int i)
        {
            if (this.topology != PrimitiveTopology.QUADS)
            {
                return i;
            }

            // Each quad a, b, c, d becomes the triangles a, b, c and c, d, a.
            int quad = i / 6 * 4;

            return quad + switch (i % 6)
            {
                case 0, 5 -> 0;
                case 1 -> 1;
                case 2, 3 -> 2;
                default -> 3;
            };
        }
    }
}
