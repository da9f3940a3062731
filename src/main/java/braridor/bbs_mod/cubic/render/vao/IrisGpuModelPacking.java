/*
 * Uses a compute shader to turn separate position, normal, UV and optional index buffers into one
 * interleaved buffer in Iris' entity vertex format. pack passes the format's element offsets, the
 * vertex count and the render context values to the shader as uniforms. It binds the inputs to
 * storage slots 0-3 and the output to slot 4, then dispatches ceil(count / 256) work groups. The
 * program is compiled lazily on first use and cached in a static field. pack changes the current
 * program and the storage buffer bindings, so it records them first and restores them in finally.
 */
package braridor.bbs_mod.cubic.render.vao;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.opengl.GlBuffer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.irisshaders.iris.vertices.IrisVertexFormats;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL42;
import org.lwjgl.opengl.GL43;
import org.lwjgl.opengl.GL44C;
import org.lwjgl.opengl.GLCapabilities;

final class IrisGpuModelPacking
{
    /**
     * Stays 0 until a compile and link succeed; it is only assigned there, so a failed build is
     * tried again on the next call.
     */
    private static int program;

    private IrisGpuModelPacking()
    {}

    static boolean supported()
    {
        GLCapabilities capabilities = GL.getCapabilities();

        // Core 4.3 already has compute shaders and storage buffers. An older context needs all
        // five extensions, which match the #extension lines that program() adds when it lowers the
        // shader to version 330.
        return capabilities.OpenGL43 || capabilities.GL_ARB_compute_shader && capabilities.GL_ARB_shader_storage_buffer_object && capabilities.GL_ARB_gpu_shader_fp64 && capabilities.GL_ARB_gpu_shader5 && capabilities.GL_ARB_shading_language_420pack;
    }

    static GpuBuffer pack(GpuBuffer positions, GpuBuffer normals, GpuBuffer uvs, GpuBuffer indices, int count, int light, int overlay, int entity, int blockEntity, int item)
    {
        VertexFormat format = IrisVertexFormats.ENTITY;

        // The uniforms below address nine named elements, so any other element count is rejected.
        // count must be a multiple of 3 because the output is a plain triangle list.
        if (format.getElements().size() != 9 || count % 3 != 0)
        {
            throw new IllegalArgumentException("Unsupported Iris entity triangle layout: " + format);
        }

        int shader = program();
        // Saves the current program, the generic storage buffer binding, and the offset and size
        // of indexed slots 0-4, which this method overwrites.
        int previousShader = GL15.glGetInteger(GL20C.GL_CURRENT_PROGRAM);
        int previousBinding = GL15.glGetInteger(GL44C.GL_SHADER_STORAGE_BUFFER_BINDING);
        int[] previousBuffers = new int[5];
        long[] previousOffsets = new long[5];
        long[] previousSizes = new long[5];

        for (int i = 0; i < previousBuffers.length; i++)
        {
            previousBuffers[i] = GL30.glGetIntegeri(GL44C.GL_SHADER_STORAGE_BUFFER_BINDING, i);
            previousOffsets[i] = GL32.glGetInteger64i(GL44C.GL_SHADER_STORAGE_BUFFER_START, i);
            previousSizes[i] = GL32.glGetInteger64i(GL44C.GL_SHADER_STORAGE_BUFFER_SIZE, i);
        }

        // One full vertex stride per output vertex; multiplyExact throws instead of wrapping when
        // the count is very large.
        GpuBuffer output = RenderSystem.getDevice().createBuffer(() -> "bbs-iris-packed-model", GpuBuffer.USAGE_VERTEX, Math.multiplyExact(count, format.getVertexSize()));
        boolean success = false;

        try
        {
            GL20.glUseProgram(shader);
            // Stride and offsets are given in 4-byte words; for example, a 48-byte vertex gives a
            // stride of 12.
            GL20.glUniform4i(GL20.glGetUniformLocation(shader, "layout0"), format.getVertexSize() / 4, offset(format, "Position"), offset(format, "Normal"), offset(format, "UV0"));
            GL20.glUniform4i(GL20.glGetUniformLocation(shader, "layout1"), offset(format, "Color"), offset(format, "UV1"), offset(format, "UV2"), offset(format, "iris_Entity"));
            // The last component tells the shader whether slot 3 holds real indices (1) or not
            // (0).
            GL20.glUniform4i(GL20.glGetUniformLocation(shader, "layout2"), offset(format, "mc_midTexCoord"), offset(format, "at_tangent"), count, indices == null ? 0 : 1);
            GL20.glUniform4i(GL20.glGetUniformLocation(shader, "context0"), light, overlay, entity, blockEntity);
            GL20.glUniform1i(GL20.glGetUniformLocation(shader, "itemId"), item);
            bind(0, positions);
            bind(1, normals);
            bind(2, uvs);
            // With no index buffer, the position buffer is bound to slot 3 so the slot is not
            // empty, and the layout2 flag marks it unused.
            bind(3, indices == null ? positions : indices);
            bind(4, output);
            // Rounds up; for example, 300 vertices dispatch 2 groups.
            GL43.glDispatchCompute((count + 255) / 256, 1, 1);
            // Makes the shader's writes visible to later vertex fetches, buffer updates and
            // storage reads of the output.
            GL42.glMemoryBarrier(GL42.GL_VERTEX_ATTRIB_ARRAY_BARRIER_BIT | GL42.GL_BUFFER_UPDATE_BARRIER_BIT | GL43.GL_SHADER_STORAGE_BARRIER_BIT);
            success = true;
            return output;
        }
        finally
        {
            for (int i = 0; i < previousBuffers.length; i++)
            {
                // A slot saved with a nonzero range is bound again as that range. Otherwise the
                // whole buffer is bound, or the slot is unbound when the saved handle is 0.
                if (previousBuffers[i] != 0 && previousSizes[i] != 0)
                {
                    GL30.glBindBufferRange(GL44C.GL_SHADER_STORAGE_BUFFER, i, previousBuffers[i], previousOffsets[i], previousSizes[i]);
                }
                else
                {
                    GL30.glBindBufferBase(GL44C.GL_SHADER_STORAGE_BUFFER, i, previousBuffers[i]);
                }
            }

            GL15.glBindBuffer(GL44C.GL_SHADER_STORAGE_BUFFER, previousBinding);
            GL20.glUseProgram(previousShader);

            // If anything threw, the new output buffer is closed here. On success, ownership
            // passes to the caller.
            if (!success)
            {
                output.close();
            }
        }
    }

    private static int offset(VertexFormat format, String attribute)
    {
        // Turns a byte offset into a word offset for the shader and rejects offsets that are not
        // on a 4-byte boundary; for example, byte 12 becomes 3 and byte 14 throws.
        int offset = format.getElement(attribute).offset();

        if (offset % 4 != 0)
        {
            throw new IllegalArgumentException("Unaligned Iris attribute " + attribute);
        }

        return offset / 4;
    }

    private static void bind(int slot, GpuBuffer buffer)
    {
        // The cast exposes the raw GL handle; a buffer of any other type fails with
        // ClassCastException.
        GL30.glBindBufferBase(GL44C.GL_SHADER_STORAGE_BUFFER, slot, ((GlBuffer)buffer).handle());
    }

    private static int program()
    {
        if (program != 0)
        {
            return program;
        }

        // The shader object is deleted in finally on every path; only the linked program handle is
        // kept.
        int shader = GL20.glCreateShader(37305);
        int candidate = 0;

        try (InputStream source = IrisGpuModelPacking.class.getResourceAsStream("/assets/bbs/shaders/core/iris_model_pack.comp"))
        {
            if (source == null)
            {
                throw new IOException("Missing Iris model packing shader");
            }

            String code = new String(source.readAllBytes(), StandardCharsets.UTF_8);

            // The swap only takes effect when the source contains the exact text "#version 430".
            if (!GL.getCapabilities().OpenGL43)
            {
                code = code.replace("#version 430", """
                    #version 330
                    #extension GL_ARB_compute_shader : require
                    #extension GL_ARB_shader_storage_buffer_object : require
                    #extension GL_ARB_gpu_shader_fp64 : require
                    #extension GL_ARB_gpu_shader5 : require
                    #extension GL_ARB_shading_language_420pack : require""");
            }

            GL20.glShaderSource(shader, code);
            GL20.glCompileShader(shader);

            if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0)
            {
                throw new IllegalStateException("Iris model packing shader: " + GL20.glGetShaderInfoLog(shader));
            }

            candidate = GL20.glCreateProgram();
            GL20.glAttachShader(candidate, shader);
            GL20.glLinkProgram(candidate);

            if (GL20.glGetProgrami(candidate, GL20.GL_LINK_STATUS) == 0)
            {
                throw new IllegalStateException("Iris model packing program: " + GL20.glGetProgramInfoLog(candidate));
            }

            // The handle is cached only after both compile and link have succeeded.
            program = candidate;

            return program;
        }
        catch (IOException | RuntimeException | Error failure)
        {
            // A program that failed to link is deleted. Every failure, including IOException and
            // errors, is rethrown wrapped in IllegalStateException.
            if (candidate != 0)
            {
                GL20.glDeleteProgram(candidate);
            }

            throw new IllegalStateException("Cannot initialize Iris GPU model packing", failure);
        }
        finally
        {
            GL20.glDeleteShader(shader);
        }
    }
}
