/*
 * Collects fast-path draw submissions during a frame and hands them to one draw path per flush.
 * submit groups each Submission under its model instance id in a static map and bumps the global
 * submission counter in BBSPerfConfig. flush records the frame rate, publishes per-frame totals,
 * runs the chosen draw path when rendering is enabled, then empties the map so each flush closes
 * the current batch.
 */
package com.norraria.bbstools.client.bbs.fastpath;

import com.norraria.bbstools.perf.BBSPerfConfig;
import com.norraria.bbstools.sonden.Meldesonde;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import braridor.bbs_mod.cubic.ModelInstance;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.forms.forms.ModelForm;
import braridor.bbs_mod.forms.renderers.ModelFormRenderer;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Batch queue of fast-path submissions, grouped by {@link ModelInstance#id}.
 * {@link #flush} updates the counters, hands the batch to the enabled draw path
 * and clears the queue.
 *
 * Not thread-safe: the queue is a plain {@link HashMap}.
 */
public final class FastPathBatch
{
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/fast-path/batch");

    /**
     * Submissions keyed by model instance id ({@code "<null>"} when the id is
     * missing). Cleared on every flush.
     */
    private static final Map<String, List<Submission>> BATCH = new HashMap<>();
    /**
     * Counts every flush since the last resetCounters, empty ones included; passed to the probe
     * and used to spot the first flush.
     */
    private static long flushCount = 0L;

    private FastPathBatch()
    {
    }

    /**
     * Per-render values the draw path needs, fixed at construction; worldMatrix is stored as given
     * without copying, so the caller must not change that matrix before the flush.
     */
    public static final class Submission
    {
        public final ModelFormRenderer renderer;
        public final IEntity entity;
        public final ModelInstance instance;
        public final ModelForm form;
        public final Matrix4f worldMatrix;
        public final int light;
        public final int overlay;
        public final int color;
        public final float transition;
        public final boolean renderEquipment;

        public Submission(ModelFormRenderer renderer, IEntity entity, ModelInstance instance,
            ModelForm form, Matrix4f worldMatrix, int light, int overlay, int color,
            float transition, boolean renderEquipment)
        {
            this.renderer = renderer;
            this.entity = entity;
            this.instance = instance;
            this.form = form;
            this.worldMatrix = worldMatrix;
            this.light = light;
            this.overlay = overlay;
            this.color = color;
            this.transition = transition;
            this.renderEquipment = renderEquipment;
        }
    }

    public static void submit(Submission s)
    {
        // Submissions without an instance are dropped without being counted, since they have no
        // key to group under.
        if (s == null || s.instance == null)
        {
            return;
        }

        // All instances with a null id share the "<null>" group and so count as one unique model.
        String modelId = s.instance.id == null ? "<null>" : s.instance.id;
        BATCH.computeIfAbsent(modelId, k -> new ArrayList<>()).add(s);

        BBSPerfConfig.fastPathSubmissions += 1L;
    }

    /** Total number of queued submissions across all models. */
    public static int currentBatchSize()
    {
        int total = 0;
        for (List<Submission> list : BATCH.values())
        {
            total += list.size();
        }
        return total;
    }

    /**
     * Returns the live queue map rather than a copy, so its contents vanish at the next flush or
     * resetCounters, and any change made through it alters the batch.
     */
    public static Map<String, List<Submission>> snapshotBatch()
    {
        return BATCH;
    }

    /**
     * Counters update regardless of {@link BBSPerfConfig#ENABLE_FAST_PATH_RENDER};
     * the render step only runs when it is enabled.
     */
    public static void flush()
    {
        // Sampled on every flush, even an empty one.
        FpsSampler.recordCurrentFps();

        // Example: three submissions, two for id a and one for b, give totalSubmissions 3 and
        // uniqueModels 2.
        int totalSubmissions = currentBatchSize();
        int uniqueModels = BATCH.size();

        flushCount += 1L;

        // Empty frames skip the counters, the probe and the draw step, but flushCount still
        // advances.
        if (totalSubmissions > 0)
        {
            BBSPerfConfig.fastPathFlushes += 1L;
            BBSPerfConfig.fastPathLastFrameSubmissions = totalSubmissions;
            BBSPerfConfig.fastPathLastFrameUniqueModels = uniqueModels;
            Meldesonde.HALTER.aktiv.schnellpfad(totalSubmissions, uniqueModels, flushCount);

            // Fires only when the first flush after a reset has submissions; if that flush is
            // empty, flushCount has already moved past 1 and this log stays silent until the next
            // reset.
            if (flushCount == 1L)
            {
                LOG.info("[fast-path/batch] FIRST FLUSH — submissions={} uniqueModels={}", totalSubmissions, uniqueModels);
            }

            // At most one draw path runs per flush, chosen by the flag chain below. Example:
            // MERGE_V2 set with PARALLEL_EMIT cleared fails both merge branches and the emit
            // branch, and lands on Tier2cParallelSkin if PARALLEL_SKIN, DRAW and GPU are set.
            if (BBSPerfConfig.ENABLE_FAST_PATH_RENDER)
            {
                try
                {
                    // Tier-2 GPU scaffold runs before the draw path.
                    if (BBSPerfConfig.ENABLE_TIER2_GPU)
                    {
                        Tier2Renderer.runScaffold();
                    }

                    // Pick the first draw path whose required flags are all enabled,
                    // falling back to the plain fast-path renderer.
                    if (BBSPerfConfig.ENABLE_TIER2_H && BBSPerfConfig.ENABLE_TIER2_DRAW && BBSPerfConfig.ENABLE_TIER2_GPU)
                    {
                        Tier2hInstancedDraw.captureForDeferred();
                    }
                    else if (BBSPerfConfig.ENABLE_TIER2_MERGE_V2 && BBSPerfConfig.ENABLE_TIER2_PARALLEL_EMIT && BBSPerfConfig.ENABLE_TIER2_PARALLEL_SKIN && BBSPerfConfig.ENABLE_TIER2_DRAW && BBSPerfConfig.ENABLE_TIER2_GPU)
                    {
                        Tier2eMergedDrawV2.flushAll();
                    }
                    else if (BBSPerfConfig.ENABLE_TIER2_MERGE && BBSPerfConfig.ENABLE_TIER2_PARALLEL_EMIT && BBSPerfConfig.ENABLE_TIER2_PARALLEL_SKIN && BBSPerfConfig.ENABLE_TIER2_DRAW && BBSPerfConfig.ENABLE_TIER2_GPU)
                    {
                        Tier2eMergedDraw.flushAll();
                    }
                    else if (BBSPerfConfig.ENABLE_TIER2_PARALLEL_EMIT && BBSPerfConfig.ENABLE_TIER2_PARALLEL_SKIN && BBSPerfConfig.ENABLE_TIER2_DRAW && BBSPerfConfig.ENABLE_TIER2_GPU)
                    {
                        Tier2dParallelEmit.flushAll();
                    }
                    else if (BBSPerfConfig.ENABLE_TIER2_PARALLEL_SKIN && BBSPerfConfig.ENABLE_TIER2_DRAW && BBSPerfConfig.ENABLE_TIER2_GPU)
                    {
                        Tier2cParallelSkin.flushAll();
                    }
                    else if (BBSPerfConfig.ENABLE_TIER2_DRAW && BBSPerfConfig.ENABLE_TIER2_GPU)
                    {
                        Tier2bDrawPath.flushAll();
                    }
                    else
                    {
                        FastPathRenderer.flushAll();
                    }
                }
                catch (Throwable t)
                {
                    // A throw from the scaffold or draw step is logged and swallowed; the queue is
                    // still cleared below, so those submissions are dropped, not retried.
                    LOG.warn("[fast-path/batch] flush threw: {}", t.toString(), t);
                }
            }
        }

        // Clearing comes after the draw step, so the queue is still readable through snapshotBatch
        // while that step runs; the next frame starts empty even if nothing was drawn.
        BATCH.clear();
    }

    public static String snapshot()
    {
        // fastPathSubmissions is cumulative, while the lastFrame values hold the last non-empty
        // flush because empty flushes leave them unchanged.
        return String.format(
            "flushes=%d lastFrame{subs=%d models=%d} totalSubmissions=%d",
            BBSPerfConfig.fastPathFlushes,
            BBSPerfConfig.fastPathLastFrameSubmissions,
            BBSPerfConfig.fastPathLastFrameUniqueModels,
            BBSPerfConfig.fastPathSubmissions
        );
    }

    public static void resetCounters()
    {
        // Also discards any queued submissions without drawing them.
        flushCount = 0L;
        BBSPerfConfig.fastPathFlushes = 0L;
        BBSPerfConfig.fastPathSubmissions = 0L;
        BBSPerfConfig.fastPathLastFrameSubmissions = 0;
        BBSPerfConfig.fastPathLastFrameUniqueModels = 0;
        BATCH.clear();
    }
}
