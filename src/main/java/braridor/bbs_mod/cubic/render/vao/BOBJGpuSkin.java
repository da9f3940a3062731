/*
 * Holds one mesh's per-vertex skinning inputs on the GPU and rewrites the joint matrix palette
 * when asked. The constructor asks the palette for eight joint indices and eight weights per
 * vertex and splits them into four vertex buffers of four values each, which bind attaches to
 * vertex slots 4 through 7. writePalette fills a fixed-size uniform block from the palette's
 * matrix rows. It creates that buffer on the first call and overwrites the caller's buffer after
 * that. The block holds at most MAX_MATRICES matrices, and supported checks this together with the
 * driver's uniform block limit.
 */
package braridor.bbs_mod.cubic.render.vao;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import braridor.bbs_mod.bobj.BOBJHaut;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.system.MemoryUtil;

/**
 * Immutable GPU skinning inputs for one BOBJ vertex layout. Joint indices and weights are uploaded
 * once; each render writes only the matrix palette.
 */
public final class BOBJGpuSkin implements AutoCloseable
{
    static volatile boolean ENABLED = true;

    static final int MAX_MATRICES = 1024;

    /* Size of the matrix palette uniform block: three rows of four floats per matrix. */
    private static final int BLOCK_BYTES = MAX_MATRICES * 12 * Float.BYTES;

    private final GpuBuffer indices0, indices1, weights0, weights1;

    static boolean supported(BOBJHaut.Palette palette)
    {
        // Both limits must hold. A driver whose uniform block limit is below 49152 bytes rejects
        // GPU skinning even for a small palette, because the block is always sized for
        // MAX_MATRICES.
        return palette.matrixCount() <= MAX_MATRICES && GL11C.glGetInteger(GL31C.GL_MAX_UNIFORM_BLOCK_SIZE) >= BLOCK_BYTES;
    }

    BOBJGpuSkin(BOBJHaut.Palette palette, int vertices)
    {
        // Each vertex has eight influence slots, stored as eight consecutive entries per vertex in
        // both arrays.
        int[] indices = new int[vertices * 8];
        float[] weights = new float[vertices * 8];

        palette.vertexInfluences(indices, weights);
        // A half offset of 0 takes slots 0-3 of each vertex and an offset of 4 takes slots 4-7, so
        // each buffer holds exactly four values per vertex.
        this.indices0 = integerBuffer("bobj-joints-0", indices, 0, vertices);
        this.indices1 = integerBuffer("bobj-joints-1", indices, 4, vertices);
        this.weights0 = floatBuffer("bobj-weights-0", weights, 0, vertices);
        this.weights1 = floatBuffer("bobj-weights-1", weights, 4, vertices);
    }

    private static GpuBuffer integerBuffer(String name, int[] source, int half, int vertices)
    {
        // Four 4-byte ints per vertex gives 16 bytes. The staging memory is off-heap, so the
        // finally block frees it whether the upload succeeds or throws.
        ByteBuffer data = MemoryUtil.memAlloc(vertices * 16).order(ByteOrder.nativeOrder());

        try
        {
            for (int vertex = 0; vertex < vertices; vertex++) for (int i = 0; i < 4; i++)
            {
                // For example, vertex 2 with half 4 reads source[20] through source[23].
                data.putInt(source[vertex * 8 + half + i]);
            }

            // flip sets the limit to the bytes written, so exactly vertices * 16 bytes are
            // uploaded.
            data.flip();

            return RenderSystem.getDevice().createBuffer(() -> name, GpuBuffer.USAGE_VERTEX, data);
        }
        finally
        {
            MemoryUtil.memFree(data);
        }
    }

    private static GpuBuffer floatBuffer(String name, float[] source, int half, int vertices)
    {
        // Same layout and cleanup as integerBuffer, writing floats instead of ints.
        ByteBuffer data = MemoryUtil.memAlloc(vertices * 16).order(ByteOrder.nativeOrder());

        try
        {
            for (int vertex = 0; vertex < vertices; vertex++) for (int i = 0; i < 4; i++)
            {
                data.putFloat(source[vertex * 8 + half + i]);
            }

            data.flip();

            return RenderSystem.getDevice().createBuffer(() -> name, GpuBuffer.USAGE_VERTEX, data);
        }
        finally
        {
            MemoryUtil.memFree(data);
        }
    }

    GpuBuffer writePalette(BOBJHaut.Palette palette, GpuBuffer reuse)
    {
        // calloc zeroes the whole block, so palette entries past the rows supplied stay zero.
        // Writing through the float view leaves rows at position 0 with its full BLOCK_BYTES limit
        // for the upload.
        ByteBuffer rows = MemoryUtil.memCalloc(BLOCK_BYTES).order(ByteOrder.nativeOrder());

        try
        {
            rows.asFloatBuffer().put(palette.matrixRows());

            if (reuse == null)
            {
                // The first call creates a uniform buffer that is also a copy destination, so
                // later calls can overwrite it in place.
                return RenderSystem.getDevice().createBuffer(() -> "bobj-skin-matrices", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, rows);
            }

            // Later calls rewrite the whole block into the same buffer and hand it back, so the
            // caller keeps a single palette buffer.
            RenderSystem.getDevice().createCommandEncoder().writeToBuffer(reuse.slice(), rows);

            return reuse;
        }
        finally
        {
            MemoryUtil.memFree(rows);
        }
    }

    void bind(RenderPass pass)
    {
        // Index and weight buffers are paired by half: slots 4 and 5 carry influences 0-3, and
        // slots 6 and 7 carry influences 4-7.
        pass.setVertexBuffer(4, this.indices0.slice());
        pass.setVertexBuffer(5, this.weights0.slice());
        pass.setVertexBuffer(6, this.indices1.slice());
        pass.setVertexBuffer(7, this.weights1.slice());
    }

    @Override
    public void close()
    {
        // Only the four influence buffers are closed here; the palette buffer from writePalette
        // stays with the caller.
        this.indices0.close();
        this.indices1.close();
        this.weights0.close();
        this.weights1.close();
    }
}
