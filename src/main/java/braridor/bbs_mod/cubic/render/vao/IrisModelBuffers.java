/*
 * draw sets a per-call Context holding light, overlay and Iris' current entity, block entity and
 * item ids. It does so only when a minecraft entity pipeline renders in the world with Iris
 * shaders enabled, and then lets the mesh draw itself. Inside that call, tryDraw draws a packed
 * Iris-format buffer for the given source streams. When no context is set it returns false and
 * leaves drawing to its caller. Packed buffers come from the compute path when the context
 * supports it. Otherwise they come from a CPU path that reads the source buffers back and rebuilds
 * them with BufferBuilder. invalidate and close drop every cached variant built from a given
 * buffer.
 */
package braridor.bbs_mod.cubic.render.vao;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.opengl.GlBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import braridor.bbs_mod.client.BBSRendering;

import net.irisshaders.iris.uniforms.CapturedRenderingState;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL45;
import org.lwjgl.system.MemoryUtil;

/**
 * Adapts model vertex streams to Iris' extended entity vertex format. Packed buffers are cached per
 * source buffer and render context, keeping up to eight variants per source buffer.
 */
public final class IrisModelBuffers
{
    /**
     * Outer keys compare by identity of the position buffer. Inner maps are access-ordered, so
     * their first entry is the least recently used.
     */
    private static final Map<GpuBuffer, Map<Context, Entry>> CACHE = new IdentityHashMap<>();

    /**
     * Shared by draw and tryDraw; it is non-null only while draw is running and the Iris
     * conditions held.
     */
    private static Context current;

    private IrisModelBuffers()
    {}

    public static void draw(IModelVAO mesh, RenderPass pass, RenderPipeline pipeline, int light, int overlay)
    {
        // Restoring in finally brings back any outer context and clears this one even if zeichnen
        // throws.
        Context saved = current;
        // Only pipelines in the minecraft namespace whose path contains "entity" count.
        boolean entity = pipeline.getLocation().getNamespace().equals("minecraft") && pipeline.getLocation().getPath().contains("entity");

        current = entity && BBSRendering.isRenderingWorld() && BBSRendering.isIrisShadersEnabled() ? new Context(light, overlay, CapturedRenderingState.INSTANCE.getCurrentRenderedEntity(), CapturedRenderingState.INSTANCE.getCurrentRenderedBlockEntity(), CapturedRenderingState.INSTANCE.getCurrentRenderedItem()) : null;

        try
        {
            mesh.zeichnen(pass);
        }
        finally
        {
            current = saved;
        }
    }

    public static boolean tryDraw(RenderPass pass, GpuBuffer positions, GpuBuffer normals, GpuBuffer uvs, GpuBuffer indices, int count)
    {
        if (current == null)
        {
            return false;
        }

        // The true flag gives access order, so the get below also marks the variant as recently
        // used.
        Map<Context, Entry> variants = CACHE.computeIfAbsent(positions, key -> new LinkedHashMap<>(8, 0.75F, true));
        Entry entry = variants.get(current);

        // The cached variant is rebuilt when the normal, UV or index buffer object differs from
        // the one it was built from.
        if (entry == null || entry.normals != normals || entry.uvs != uvs || entry.indices != indices)
        {
            if (entry != null)
            {
                entry.vertices.close();
            }

            entry = build(positions, normals, uvs, indices, count, current);
            variants.put(current, entry);

            // A ninth variant evicts the least recently used one and closes its GPU buffer first.
            if (variants.size() > 8)
            {
                Iterator<Entry> oldest = variants.values().iterator();

                oldest.next().vertices.close();
                oldest.remove();
            }
        }

        // The packed buffer already holds expanded vertices, so it replaces the caller's streams
        // in vertex slot 0 and needs no index buffer.
        pass.setVertexBuffer(0, entry.vertices.slice());
        pass.draw(entry.count, 1, 0, 0);

        return true;
    }

    private static Entry build(GpuBuffer positions, GpuBuffer normals, GpuBuffer uvs, GpuBuffer indices, int count, Context context)
    {
        if (IrisGpuModelPacking.supported())
        {
            GpuBuffer packed = IrisGpuModelPacking.pack(positions, normals, uvs, indices, count, context.light, context.overlay, context.entity, context.blockEntity, context.item);

            return new Entry(normals, uvs, indices, context.light, context.overlay, packed, count);
        }

        // The positions are read before the try; the later buffers start as null, so finally frees
        // only what was actually read.
        ByteBuffer positionData = read(positions);
        ByteBuffer normalData = null;
        ByteBuffer uvData = null;
        ByteBuffer indexData = null;
        Entry entry;

        try
        {
            normalData = read(normals);
            uvData = read(uvs);
            if (indices != null)
            {
                indexData = read(indices);
            }

            // Guesses 64 bytes per vertex with a floor of 256; multiplyExact throws on overflow.
            try (ByteBufferBuilder storage = new ByteBufferBuilder(Math.max(256, Math.multiplyExact(count, 64))))
            {
                BufferBuilder builder = new BufferBuilder(storage, PrimitiveTopology.TRIANGLES, DefaultVertexFormat.ENTITY);

                for (int i = 0; i < count; i++)
                {
                    // Without indices, corner i uses vertex i. With indices, the i-th int names
                    // the vertex; for example, indices 0, 1, 0 reuse vertex 0's data.
                    int vertex = indexData == null ? i : indexData.getInt(i * Integer.BYTES);
                    // Byte offsets: vertex 5 starts at byte 60 in the position and normal data and
                    // at byte 40 in the UV data.
                    int xyz = Math.multiplyExact(vertex, 3 * Float.BYTES);
                    int xy = Math.multiplyExact(vertex, 2 * Float.BYTES);

                    // Color is fixed to opaque white, and light and overlay come from the context
                    // rather than from each vertex.
                    builder.addVertex(positionData.getFloat(xyz), positionData.getFloat(xyz + Float.BYTES), positionData.getFloat(xyz + 2 * Float.BYTES)).setColor(255, 255, 255, 255).setUv(uvData.getFloat(xy), uvData.getFloat(xy + Float.BYTES)).setOverlay(context.overlay).setLight(context.light).setNormal(normalData.getFloat(xyz), normalData.getFloat(xyz + Float.BYTES), normalData.getFloat(xyz + 2 * Float.BYTES));
                }

                try (MeshData mesh = builder.buildOrThrow())
                {
                    GpuBuffer buffer = RenderSystem.getDevice().createBuffer(() -> "bbs-iris-model", GpuBuffer.USAGE_VERTEX, mesh.vertexBuffer());

                    entry = new Entry(normals, uvs, indices, context.light, context.overlay, buffer, count);
                }
            }
        }
        finally
        {
            MemoryUtil.memFree(positionData);
            if (normalData != null) MemoryUtil.memFree(normalData);
            if (uvData != null) MemoryUtil.memFree(uvData);
            if (indexData != null) MemoryUtil.memFree(indexData);
        }

        return entry;
    }

    private static ByteBuffer read(GpuBuffer buffer)
    {
        // Copies the whole buffer into off-heap memory that the caller must free; toIntExact
        // throws for sizes beyond int range.
        ByteBuffer data = MemoryUtil.memAlloc(Math.toIntExact(buffer.size())).order(ByteOrder.nativeOrder());

        try
        {
            int handle = ((GlBuffer)buffer).handle();

            // GL 4.5 reads by handle without touching any binding. Older contexts bind the buffer
            // to GL_ARRAY_BUFFER for the read and then restore the previous binding.
            if (GL.getCapabilities().OpenGL45)
            {
                GL45.glGetNamedBufferSubData(handle, 0, data);
            }
            else
            {
                int previous = GL15.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);

                GL15.glBindBuffer(GL15C.GL_ARRAY_BUFFER, handle);
                try
                {
                    GL15.glGetBufferSubData(GL15C.GL_ARRAY_BUFFER, 0, data);
                }
                finally
                {
                    GL15.glBindBuffer(GL15C.GL_ARRAY_BUFFER, previous);
                }
            }

            return data;
        }
        catch (RuntimeException | Error failure)
        {
            // Frees the staging memory and rethrows the same failure, so nothing leaks when a read
            // fails.
            MemoryUtil.memFree(data);

            throw failure;
        }
    }

    public static void invalidate(GpuBuffer buffer)
    {
        // Walks every cached group and drops empty groups along the way.
        Iterator<Map.Entry<GpuBuffer, Map<Context, Entry>>> entries = CACHE.entrySet().iterator();

        while (entries.hasNext())
        {
            Map.Entry<GpuBuffer, Map<Context, Entry>> item = entries.next();

            if (item.getValue().isEmpty())
            {
                entries.remove();

                continue;
            }

            // A group matches when the buffer is its position key, or the normal, UV or index
            // buffer of its first variant.
            Entry entry = item.getValue().values().iterator().next();

            if (item.getKey() != buffer && entry.normals != buffer && entry.uvs != buffer && entry.indices != buffer)
            {
                continue;
            }

            // Closes every packed variant of a matching group before removing it. Several groups
            // can match when they share a buffer.
            for (Entry variant : item.getValue().values())
            {
                variant.vertices.close();
            }

            entries.remove();
        }
    }

    public static void close(GpuBuffer buffer)
    {
        // Cached packs built from the buffer are dropped before the buffer itself is closed.
        invalidate(buffer);
        buffer.close();
    }

    /**
     * Equality covers all five values, so any change in light, overlay or ids gets its own cached
     * variant.
     */
    private record Context(int light, int overlay, int entity, int blockEntity, int item)
    {}

    /**
     * vertices is the packed buffer owned by the cache, count is the number of vertices drawn from
     * it, and the three input buffers are kept for the staleness check.
     */
    private record Entry(GpuBuffer normals, GpuBuffer uvs, GpuBuffer indices, int light, int overlay, GpuBuffer vertices, int count)
    {}
}
