/*
 * Queues model draws issued on the render thread and replays them later, sharing one render pass
 * across consecutive draws whose target, pipeline and shared uniforms match. Batches nest through
 * the static active field: begin flushes the current batch and makes a new one active, collect
 * appends a snapshot of a draw to it, and close flushes it and restores the batch that was active
 * before. beforeMeshUpdate and beforeUniformWrite force pending draws out early.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import braridor.bbs_mod.client.BBSRendering;
import braridor.bbs_mod.graphics.UiLicht;
import braridor.bbs_mod.graphics.texture.Texture;

import net.fabricmc.loader.api.FabricLoader;
import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

public final class ModelDrawBatch implements AutoCloseable
{
    /**
     * Number of collected draws at which the batch is flushed before
     * another uniform write.
     */
    private static final int MAX_DRAWS = 128;

    /**
     * Innermost open batch, or null when none is open; begin asserts it runs on the render thread.
     */
    private static ModelDrawBatch active;

    /**
     * Batch that was active when this one was created; close makes it active again.
     */
    private final ModelDrawBatch parent;
    private final List<Draw> draws = new ArrayList<>();
    /**
     * Fixed at construction, so a changed property or shader pack affects only batches begun
     * afterwards; while false, collect queues nothing.
     */
    private final boolean enabled;
    /**
     * Set on the first close so later calls return without flushing or touching active.
     */
    private boolean closed;

    public static ModelDrawBatch begin()
    {
        RenderSystem.assertOnRenderThread();

        if (active != null)
        {
            // Submits the outer batch's queued draws first, so they stay ahead of anything the
            // nested batch draws; the outer batch stays open with an empty list.
            active.flush();
        }

        ModelDrawBatch batch = new ModelDrawBatch();

        active = batch;

        return batch;
    }

    public static void beforeMeshUpdate(IModelVAO vao)
    {
        if (active == null)
        {
            return;
        }

        // One match is enough, since a flush submits and clears every queued draw.
        for (Draw draw : active.draws)
        {
            if (draw.vao == vao)
            {
                active.flush();

                break;
            }
        }
    }

    static void beforeUniformWrite()
    {
        // With 128 draws queued, this submits them before the next write, so the queue is emptied
        // once it reaches the limit.
        if (active != null && active.draws.size() >= MAX_DRAWS)
        {
            active.flush();
        }
    }

    /**
     * Copies the current projection, fog, globals and lighting into the queued draw, so the replay
     * uses the values in effect at this call; on false the caller must draw it itself.
     */
    static boolean collect(
        Supplier<String> label,
        GpuTextureView color,
        GpuTextureView depth,
        RenderPass.RenderArea area,
        RenderPipeline pipeline,
        IModelVAO vao,
        GpuBufferSlice transforms,
        GpuBuffer model,
        GpuBuffer skin,
        Texture texture)
    {
        ModelDrawBatch batch = active;

        if (batch == null || !batch.enabled)
        {
            return false;
        }

        if (texture == null)
        {
            // Flushing first keeps a draw the caller then makes on its own after the already
            // queued ones.
            batch.flush();

            return false;
        }

        GameRenderer renderer = Minecraft.getInstance().gameRenderer;
        // Linear clamp-to-edge sampler used for the overlay and lightmap bindings.
        GpuSampler smooth = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);

        batch.draws.add(new Draw(
            label,
            color,
            depth,
            area,
            pipeline,
            vao,
            transforms,
            model,
            skin,
            RenderSystem.getProjectionMatrixBuffer(),
            RenderSystem.getShaderFog(),
            RenderSystem.getGlobalSettingsUniform(),
            BBSRendering.isRenderingWorld() ? RenderSystem.getShaderLights() : UiLicht.scheibe(),
            texture.view(),
            texture.sampler(),
            renderer.overlayTexture().getTextureView(),
            renderer.lightmap(),
            smooth
        ));

        return true;
    }

    private ModelDrawBatch()
    {
        this.parent = active;
        // Off when the system property bbs.model.separatePasses is true, or when the iris mod is
        // loaded and a shader pack is in use; the loaded check comes first so IrisApi is only
        // called when that mod is present.
        this.enabled = !Boolean.getBoolean("bbs.model.separatePasses")
            && (!FabricLoader.getInstance().isModLoaded("iris")
            || !IrisApi.getInstance().isShaderPackInUse());
    }

    /**
     * For draws A, B, C where only C uses another pipeline, A and B share one pass and C opens a
     * second; passes clear neither color nor depth.
     */
    private void flush()
    {
        RenderPass pass = null;
        Draw previous = null;

        try
        {
            for (Draw draw : this.draws)
            {
                if (previous == null || !previous.compatible(draw))
                {
                    if (pass != null)
                    {
                        pass.close();

                        pass = null;
                    }

                    pass = draw.area == null
                        ? RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                            draw.label,
                            draw.color,
                            Optional.empty(),
                            draw.depth,
                            OptionalDouble.empty()
                        )
                        : RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                            draw.label,
                            draw.color,
                            Optional.empty(),
                            draw.depth,
                            OptionalDouble.empty(),
                            draw.area
                        );
                }

                // Pipeline, uniforms and textures are still set per draw, so draws differing only
                // in texture or transforms can share a pass.
                draw.render(pass);

                previous = draw;
            }
        }
        finally
        {
            // Runs even if a draw throws, so failed draws are dropped rather than replayed and the
            // open pass is closed.
            this.draws.clear();

            if (pass != null)
            {
                pass.close();
            }
        }
    }

    @Override
    public void close()
    {
        if (this.closed)
        {
            return;
        }

        // Only the innermost batch may close; the exception leaves active and this batch
        // unchanged.
        if (active != this)
        {
            throw new IllegalStateException("Model draw batches must close in reverse nesting order");
        }

        try
        {
            this.flush();
        }
        finally
        {
            // In finally so a failed flush still pops this batch and restores its parent.
            this.closed = true;
            active = this.parent;
        }
    }

    private record Draw(
        Supplier<String> label,
        GpuTextureView color,
        GpuTextureView depth,
        RenderPass.RenderArea area,
        RenderPipeline pipeline,
        IModelVAO vao,
        GpuBufferSlice transforms,
        GpuBuffer model,
        GpuBuffer skin,
        GpuBufferSlice projection,
        GpuBufferSlice fog,
        GpuBuffer globals,
        GpuBufferSlice lighting,
        GpuTextureView texture,
        GpuSampler sampler,
        GpuTextureView overlay,
        GpuTextureView lightmap,
        GpuSampler smooth
    )
    {
        private boolean compatible(Draw other)
        {
            // Targets, pipeline and globals compare by identity, area and uniform slices by
            // equals, and both draws must agree on carrying skin matrices; texture, transforms,
            // model data and VAO may differ.
            return this.color == other.color
                && this.depth == other.depth
                && this.pipeline == other.pipeline
                && Objects.equals(this.area, other.area)
                && Objects.equals(this.projection, other.projection)
                && Objects.equals(this.fog, other.fog)
                && this.globals == other.globals
                && Objects.equals(this.lighting, other.lighting)
                && (this.skin == null) == (other.skin == null);
        }

        private void render(RenderPass pass)
        {
            pass.setPipeline(this.pipeline);

            // Uniforms captured as null are left unset on the pass.
            if (this.projection != null) pass.setUniform("Projection", this.projection);
            if (this.fog != null) pass.setUniform("Fog", this.fog);
            if (this.globals != null) pass.setUniform("Globals", this.globals);
            if (this.lighting != null) pass.setUniform("Lighting", this.lighting);

            pass.setUniform("DynamicTransforms", this.transforms);
            pass.setUniform("ModelInfo", this.model);

            if (this.skin != null)
            {
                pass.setUniform("SkinMatrices", this.skin);
            }

            pass.bindTexture("Sampler0", this.texture, this.sampler);
            pass.bindTexture("Sampler1", this.overlay, this.smooth);
            pass.bindTexture("Sampler2", this.lightmap, this.smooth);

            this.vao.zeichnen(pass);
        }
    }
}
