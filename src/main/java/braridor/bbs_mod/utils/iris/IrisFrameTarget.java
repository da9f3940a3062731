package braridor.bbs_mod.utils.iris;

import com.mojang.blaze3d.textures.GpuTexture;

import java.io.IOException;

import braridor.bbs_mod.client.BBSRendering;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.WorldRenderingPipeline;
import net.minecraft.client.Minecraft;

/**
 * Keeps Iris' pipeline synchronized with the active BBS render target.
 *
 * <p>When the main render target's color texture or the Iris pipeline changes, Iris is reloaded
 * and its pipeline prepared again for the current dimension.</p>
 */
public final class IrisFrameTarget
{

    private static GpuTexture target;
    private static WorldRenderingPipeline pipeline;

    private IrisFrameTarget()
    {}

    public static void sync()
    {
        if (!BBSRendering.isIrisShadersEnabled())
        {
            // Forget the cached state so that enabling shaders again forces a reload.
            target = null;
            pipeline = null;

            return;
        }

        final GpuTexture active = Minecraft.getInstance().gameRenderer.mainRenderTarget().getColorTexture();
        final WorldRenderingPipeline current = Iris.getPipelineManager().getPipelineNullable();

        // Nothing synced yet and the framebuffer cannot be replaced, so Iris is left alone.
        if (target == null && !BBSRendering.canReplaceFramebuffer())
        {
            return;
        }

        // Identity comparison: reload only when the texture or pipeline object changed.
        if (target == active && pipeline == current)
        {
            return;
        }

        try
        {
            Iris.reload();
            Iris.getPipelineManager().preparePipeline(Iris.getCurrentDimension());

            target = active;
            // Read after preparing, so the next call compares against the pipeline this reload
            // produced.
            pipeline = Iris.getPipelineManager().getPipelineNullable();
        }
        catch (IOException failure)
        {
            // Cached state is left unchanged, so the next call tries the reload again.
            throw new IllegalStateException("Cannot rebuild Iris for the active BBS render target", failure);
        }
    }
}
