/*
 * Draws batched model submissions one at a time and keeps running counts of draws, failures and
 * elapsed time in BBSPerfConfig. flushAll takes a snapshot of the pending batch from
 * FastPathBatch, walks every model group and hands each submission to renderOne. renderOne poses
 * the model through the animator, works out the texture and tint, and builds a fresh PoseStack
 * from the submission's world matrix. It then draws either directly through the model instance or
 * through the renderer's accessor, depending on BBSPerfConfig.ENABLE_FAST_PATH_DIRECT.
 * resetCounters zeroes the shared counters and re-arms the one-time log lines, and snapshot
 * formats the counters.
 */
package com.norraria.bbstools.client.bbs.fastpath;

import com.norraria.bbstools.client.mixin.bbs.ModelFormRendererAccessor;
import com.norraria.bbstools.client.solid.SolidVorschau;
import com.norraria.bbstools.client.solid.SolidVorschauPipeline;
import com.norraria.bbstools.perf.BBSPerfConfig;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.cubic.ModelInstance;
import braridor.bbs_mod.cubic.animation.IAnimator;
import braridor.bbs_mod.forms.renderers.ModelFormRenderer;
import braridor.bbs_mod.resources.Link;
import braridor.bbs_mod.utils.colors.Color;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderPipelines;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FastPathRenderer
{
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/fast-path/renderer");
    /**
     * One-time log guards; resetCounters sets both back to false so the next flush and render log
     * again.
     */
    private static volatile boolean LOGGED_FIRST_FLUSH = false;
    private static volatile boolean LOGGED_FIRST_RENDER = false;

    private FastPathRenderer() {}

    public static void flushAll()
    {
        Map<String, List<FastPathBatch.Submission>> snapshot = FastPathBatch.snapshotBatch();
        if (snapshot.isEmpty())
        {
            return;
        }

        if (!LOGGED_FIRST_FLUSH)
        {
            LOGGED_FIRST_FLUSH = true;
            // The total is read from FastPathBatch's current batch size rather than summed from
            // the snapshot's lists.
            int totalSubs = FastPathBatch.currentBatchSize();
            LOG.info("[fast-path/renderer] FIRST flushAll — models={} totalSubs={}", snapshot.size(), totalSubs);
        }

        long startNs = System.nanoTime();
        int rendered = 0;
        int failures = 0;
        GameRenderer gameRenderer = Minecraft.getInstance().gameRenderer;
        for (Map.Entry<String, List<FastPathBatch.Submission>> entry : snapshot.entrySet())
        {
            List<FastPathBatch.Submission> subs = entry.getValue();
            // Groups with no submissions are skipped without touching any counter.
            if (subs.isEmpty())
            {
                continue;
            }

            for (FastPathBatch.Submission s : subs)
            {
                // Catching Throwable per submission means one broken submission is counted as a
                // failure and the rest of the batch still draws.
                try
                {
                    if (renderOne(s))
                    {
                        rendered++;
                    }
                }
                catch (Throwable t)
                {
                    failures++;
                    // Only the first three failures of each flush are logged, e.g. ten failures
                    // give three warnings but add 10 to fastPathRenderFailed.
                    if (failures <= 3)
                    {
                        LOG.warn("[fast-path/renderer] renderOne threw for model={}: {}",
                            s.instance == null ? "?" : s.instance.id, t.toString(), t);
                    }
                }
            }
        }

        // The elapsed time includes failed submissions, but fastPathRendered counts only the ones
        // that drew.
        long elapsed = System.nanoTime() - startNs;
        // The counters accumulate across flushes and are only zeroed by resetCounters.
        BBSPerfConfig.fastPathRenderNsAccum += elapsed;
        BBSPerfConfig.fastPathRendered += rendered;
        BBSPerfConfig.fastPathRenderFailed += failures;
    }

    /**
     * Draws a single submission outside flushAll; the result is ignored, no counter changes, and
     * exceptions reach the caller.
     */
    public static void renderOneFallback(FastPathBatch.Submission sub)
    {
        renderOne(sub);
    }

    /**
     * Whether the submission drew: a missing renderer, instance, model or animator makes this
     * return false quietly, and flushAll does not count it as rendered.
     */
    private static boolean renderOne(FastPathBatch.Submission s)
    {
        ModelFormRenderer renderer = s.renderer;
        if (renderer == null)
        {
            return false;
        }

        // The cast through Object compiles because ModelFormRenderer does not declare the accessor
        // interface; it succeeds at runtime only if the renderer class implements it.
        ModelFormRendererAccessor accessor =
            (ModelFormRendererAccessor) (Object) renderer;

        ModelInstance instance = s.instance;
        if (instance == null || instance.model == null)
        {
            return false;
        }

        // This must run before bbstools$getAnimator; if the animator is still null afterwards, the
        // submission is skipped.
        accessor.bbstools$ensureAnimator(s.transition);

        IAnimator animator = accessor.bbstools$getAnimator();
        if (animator == null)
        {
            return false;
        }

        // The pose is reset first so the animator's actions and the renderer's pose start from a
        // clean state instead of building on the previous draw of this model.
        instance.model.resetPose();
        animator.applyActions(s.entity, instance, s.transition);
        instance.model.applyPose(accessor.bbstools$getPose());

        Link pickedTexture = s.form.texture.get();
        // A texture set on the form overrides the instance's own texture.
        Link preBindTexture = (pickedTexture == null) ? instance.getTexture() : pickedTexture;
        // The submission's color multiplies the form color, so the final tint is the product of
        // both.
        Color color = s.form.color.get().copy();
        color.mul(s.color);

        if (preBindTexture != null)
        {
            // Nothing is bound when neither the form nor the instance has a texture.
            BBSModClient.getTextures().bindTexture(preBindTexture);
        }

        // The pipeline is chosen when the supplier is called: the solid preview pipeline while
        // SolidVorschau is active, otherwise translucent entity rendering with culling.
        Supplier<RenderPipeline> entityPipelineSupplier = () ->
        {
            if (SolidVorschau.aktiv())
            {
                return SolidVorschauPipeline.holen(false, true, true);
            }
            return RenderPipelines.ENTITY_TRANSLUCENT_CULL;
        };

        // The world matrix comes first, then a half turn (PI radians) about the Y axis.
        PoseStack matrixStackCopy = new PoseStack();
        matrixStackCopy.mulPose(s.worldMatrix);
        matrixStackCopy.mulPose(Axis.YP.rotation((float) Math.PI));

        // Captured before drawing, so the first-render log fires only after a draw that neither
        // returned false nor threw.
        boolean first = !LOGGED_FIRST_RENDER;

        // A false result from the direct path makes the submission count as not rendered.
        if (BBSPerfConfig.ENABLE_FAST_PATH_DIRECT)
        {
            if (!renderDirect(s, accessor, instance, matrixStackCopy,
                entityPipelineSupplier, color, preBindTexture))
            {
                return false;
            }
        }
        else
        {
            accessor.bbstools$renderModel(
                s.entity,
                entityPipelineSupplier,
                matrixStackCopy,
                instance,
                s.light,
                s.overlay,
                color,
                Color.white(),
                false,
                false,
                null,
                s.transition,
                matrixStackCopy
            );
        }

        if (first)
        {
            LOGGED_FIRST_RENDER = true;
            LOG.info("[fast-path/renderer] FIRST renderOne completed — model={} texture={} mode={}",
                instance.id, preBindTexture == null ? "null" : preBindTexture.toString(),
                BBSPerfConfig.ENABLE_FAST_PATH_DIRECT ? "DIRECT" : "INVOKER");
        }

        return true;
    }

    private static boolean renderDirect(FastPathBatch.Submission s,
        ModelFormRendererAccessor accessor, ModelInstance instance,
        PoseStack matrixStackCopy,
        Supplier<RenderPipeline> entityPipelineSupplier,
        Color color, Link preBindTexture)
    {
        // Its boolean result decides whether flushAll counts the submission. Each material
        // resolves to the pre-bound texture when there is one, otherwise to the instance's texture
        // for that material.
        return instance.render(
            matrixStackCopy,
            entityPipelineSupplier,
            color,
            s.light,
            s.overlay,
            null,
            s.form.shapeKeys.get(),
            (material) -> preBindTexture != null ? preBindTexture : instance.getMaterialTexture(material, null)
        );
    }

    /**
     * Only counters and log flags are reset; the pending batch in FastPathBatch is left as it is.
     */
    public static void resetCounters()
    {
        LOGGED_FIRST_FLUSH = false;
        LOGGED_FIRST_RENDER = false;
        BBSPerfConfig.fastPathRendered = 0;
        BBSPerfConfig.fastPathRenderFailed = 0;
        BBSPerfConfig.fastPathRenderNsAccum = 0L;
    }

    public static String snapshot()
    {
        // The average is total nanoseconds over rendered submissions, e.g. 2,000,000 ns over 400
        // gives 5.0 µs; with zero rendered it reports 0.0 instead of dividing by zero.
        double avgUs = BBSPerfConfig.fastPathRendered == 0L ? 0.0
            : (BBSPerfConfig.fastPathRenderNsAccum / (double) BBSPerfConfig.fastPathRendered) / 1000.0;
        return String.format("rendered=%d  failed=%d  avgPerReplay=%.1fµs",
            BBSPerfConfig.fastPathRendered, BBSPerfConfig.fastPathRenderFailed, avgUs);
    }
}
