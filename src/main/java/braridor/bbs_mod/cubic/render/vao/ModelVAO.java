/*
 * Uploads a mesh's float arrays into separate GPU vertex buffers, plus a per-vertex light stream
 * and a small uniform buffer for the overlay, and draws them as triangles. `render` rewrites the
 * light stream only when the packed light changes and rewrites the overlay on every call. It then
 * either hands the draw to an open `ModelDrawBatch` or opens its own render pass, binds the
 * uniforms and samplers, and calls `zeichnen`. Subclasses refresh the position and normal streams
 * through `write` and bind extra data by overriding `zeichnen`; `close` releases all five buffers.
 */
package braridor.bbs_mod.cubic.render.vao;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;
import java.util.OptionalDouble;

import braridor.bbs_mod.graphics.texture.Texture;
import braridor.bbs_mod.utils.colors.Color;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryUtil;

/**
 * A model's mesh on the GPU (a cubic model group's, or a BOBJ mesh's: {@link BOBJModelVAO}) in
 * the model pipelines' separate vertex streams ({@link ModelVAOPipeline}: position, normal, UV,
 * light), drawn as triangles.
 */
public class ModelVAO implements IModelVAO, AutoCloseable
{
    /**
     * The number of vertices, three floats each: 36 position floats give 12 vertices, which is
     * four triangles, and every stream and draw uses this count.
     */
    protected final int count;
    protected final GpuBuffer positions;
    protected final GpuBuffer normals;
    private final GpuBuffer uvs;
    private final GpuBuffer light;
    /** The ModelInfo block: the overlay coordinates (no vertex stream carries them). */
    private final GpuBuffer info;
    /**
     * The packed light currently held in the light stream, so a repeated light value skips the
     * upload.
     */
    private int lastLight = -1;

    public ModelVAO(float[] positions, float[] normals, float[] uvs)
    {
        this.count = positions.length / 3;
        this.positions = buffer("bbs-model-positions", GpuBuffer.USAGE_VERTEX, floats(positions));
        this.normals = buffer("bbs-model-normals", GpuBuffer.USAGE_VERTEX, floats(normals));
        this.uvs = buffer("bbs-model-uvs", GpuBuffer.USAGE_VERTEX, floats(uvs));
        // The light stream starts as one zero pair per vertex, and the info block as two zero
        // pairs (16 bytes).
        this.light = buffer("bbs-model-light", GpuBuffer.USAGE_VERTEX, pairs(0, this.count));
        this.info = buffer("bbs-model-info", GpuBuffer.USAGE_UNIFORM, pairs(0, 2));
    }

    private static GpuBuffer buffer(String name, int usage, ByteBuffer data)
    {
        try
        {
            // `USAGE_COPY_DST` is added so that `write` can later overwrite the buffer; the native
            // data is freed here whether creation returns or throws.
            return RenderSystem.getDevice().createBuffer(() -> name, usage | GpuBuffer.USAGE_COPY_DST, data);
        }
        finally
        {
            MemoryUtil.memFree(data);
        }
    }

    private static ByteBuffer floats(float[] values)
    {
        // The data is off-heap and in native order for the GPU. Putting through the float view
        // leaves this buffer's position at 0, so it needs no flip.
        ByteBuffer data = MemoryUtil.memAlloc(values.length * Float.BYTES).order(ByteOrder.nativeOrder());

        data.asFloatBuffer().put(values);

        return data;
    }

    /** A packed light or overlay value (low and high 16 bits) as an ivec2, n times. */
    private static ByteBuffer pairs(int packed, int n)
    {
        ByteBuffer data = MemoryUtil.memAlloc(n * 2 * Integer.BYTES).order(ByteOrder.nativeOrder());

        for (int i = 0; i < n; i++)
        {
            // The low 16 bits come first and the high 16 bits second, e.g. 0x00A00030 becomes the
            // pair (0x30, 0xA0).
            data.putInt(packed & 0xFFFF).putInt(packed >>> 16);
        }

        // `putInt` moved the position to the end, so the flip resets it to 0 and sets the limit to
        // the bytes written.
        return data.flip();
    }

    /** Replaces the buffer's contents with the values. */
    protected static void write(GpuBuffer buffer, float[] values)
    {
        write(buffer, floats(values));
    }

    private static void write(GpuBuffer buffer, ByteBuffer data)
    {
        try
        {
            // This overwrites from the start of the whole buffer; the native data is freed in
            // every case, so callers hand ownership over.
            RenderSystem.getDevice().createCommandEncoder().writeToBuffer(buffer.slice(), data);
        }
        finally
        {
            MemoryUtil.memFree(data);
        }
    }

    /**
     * Draws the mesh into the frame's target (or the output override) with the pipeline:
     * the model-view matrix places it, the colour (ARGB) tints it, light and overlay are packed
     * as the game packs them, the texture goes to Sampler0 (none: unbound). In an open
     * {@link ModelDrawBatch} the draw joins the batch.
     */
    public void render(RenderPipeline pipeline, Matrix4f modelView, int color, int light, int overlay, Texture texture)
    {
        this.render(pipeline, modelView, color, light, overlay, texture, null);
    }

    protected void render(RenderPipeline pipeline, Matrix4f modelView, int color, int light, int overlay, Texture texture, GpuBuffer skin)
    {
        // This runs before any of this draw's light, overlay or transform writes.
        ModelDrawBatch.beforeUniformWrite();

        // A light change re-uploads one pair per vertex; the overlay is only two pairs, so it is
        // written every time.
        if (light != this.lastLight)
        {
            write(this.light, pairs(light, this.count));
            this.lastLight = light;
        }

        write(this.info, pairs(overlay, 2));

        Color tint = Color.rgba(color);
        // The ARGB colour is split into components and goes, with the model-view matrix, into the
        // dynamic transform block.
        GpuBufferSlice transforms = RenderSystem.getDynamicUniforms().writeTransform(modelView, new Vector4f(tint.r, tint.g, tint.b, tint.a));
        // With an override, its colour and depth textures are used together; otherwise the main
        // render target's are used.
        boolean override = RenderSystem.outputColorTextureOverride != null;
        GpuTextureView target = override ? RenderSystem.outputColorTextureOverride : Minecraft.getInstance().gameRenderer.mainRenderTarget().getColorTextureView();
        GpuTextureView depth = override ? RenderSystem.outputDepthTextureOverride : Minecraft.getInstance().gameRenderer.mainRenderTarget().getDepthTextureView();

        // If the batch takes the draw, nothing more happens here; otherwise the mesh is drawn at
        // once in its own pass.
        if (ModelDrawBatch.collect(() -> "bbs-model", target, depth, null, pipeline, this, transforms, this.info, skin, texture))
        {
            return;
        }

        GameRenderer renderer = Minecraft.getInstance().gameRenderer;
        GpuSampler smooth = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);

        // The empty clear colour and clear depth make the pass draw over the target's existing
        // contents.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "bbs-model", target, Optional.empty(), depth, OptionalDouble.empty()))
        {
            pass.setPipeline(pipeline);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", transforms);
            pass.setUniform(ModelVAOPipeline.MODELL_BLOCK, this.info);

            if (skin != null)
            {
                // Only GPU-skinned draws pass a skin buffer.
                pass.setUniform("SkinMatrices", skin);
            }

            if (texture != null)
            {
                pass.bindTexture("Sampler0", texture.view(), texture.sampler());
            }

            pass.bindTexture("Sampler1", renderer.overlayTexture().getTextureView(), smooth);
            pass.bindTexture("Sampler2", renderer.lightmap(), smooth);
            // This dispatches virtually, so `BOBJModelVAO` can add its skin binding before the
            // draw.
            this.zeichnen(pass);
        }
    }

    /** Binds the four vertex streams. */
    protected void bind(RenderPass pass)
    {
        pass.setVertexBuffer(ModelVAOPipeline.BINDUNG_POSITION, this.positions.slice());
        pass.setVertexBuffer(ModelVAOPipeline.BINDUNG_NORMALE, this.normals.slice());
        pass.setVertexBuffer(ModelVAOPipeline.BINDUNG_UV0, this.uvs.slice());
        pass.setVertexBuffer(ModelVAOPipeline.BINDUNG_LICHT, this.light.slice());
    }

    @Override
    public void zeichnen(RenderPass pass)
    {
        this.bind(pass);
        // Draws `count` vertices as one instance, starting at vertex 0.
        pass.draw(this.count, 1, 0, 0);
    }

    @Override
    public void close()
    {
        this.positions.close();
        this.normals.close();
        this.uvs.close();
        this.light.close();
        this.info.close();
    }
}
