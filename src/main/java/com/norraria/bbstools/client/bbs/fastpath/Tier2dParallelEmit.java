/*
 * Flushes batched skinned-model submissions taken from FastPathBatch, grouped into buckets by
 * string key. flushAll sends each bucket either to the per-submission fallback renderer or to
 * drawBucket. drawBucket works in three phases: posing each submission and extracting its bone
 * matrices into EXTRACTOR_POOL, emitting skinned vertices per worker chunk into buffers kept in
 * WORKER_RESULTS, and then drawing and closing those meshes in worker order on the calling thread.
 * Every call reuses the static pool arrays, which only grow. Timings and counts go into
 * BBSPerfConfig, where snapshot formats them and resetCounters zeroes them.
 */
package com.norraria.bbstools.client.bbs.fastpath;

import com.norraria.bbstools.client.bbs.mesh.SkinnedMeshCache;
import com.norraria.bbstools.client.bbs.mesh.SkinnedMeshIR;
import com.norraria.bbstools.client.mixin.bbs.ModelFormRendererAccessor;
import com.norraria.bbstools.perf.BBSPerfConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.cubic.ModelInstance;
import braridor.bbs_mod.cubic.render.CubicMatrixRenderer;
import braridor.bbs_mod.cubic.render.CubicRenderer;
import braridor.bbs_mod.utils.colors.Color;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderPipelines;

import org.joml.Vector3f;
import org.joml.Vector4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tier 2d — parallel emission of batched skinned-mesh submissions. Bone
 * matrices are extracted per submission, vertices are emitted in parallel
 * worker chunks, and each chunk is drawn on the render thread afterwards.
 */
public final class Tier2dParallelEmit
{
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/fast-path/tier2d");

    /**
     * One-shot log flags. The failure flag is shared by every failure site in this class, so only
     * the first failure of any kind is warned about until resetCounters re-arms it.
     */
    private static volatile boolean LOGGED_FIRST_FLUSH = false;
    private static volatile boolean LOGGED_FIRST_FAILURE = false;

    /**
     * Indexed by a submission's position in the current bucket. Phase A fills it, phase B-C reads
     * it, and the end of drawBucket nulls the used slots.
     */
    private static CubicMatrixRenderer[] EXTRACTOR_POOL = new CubicMatrixRenderer[0];
    /**
     * Indexed by worker number. A null entry means that worker produced no mesh, so phase D skips
     * it.
     */
    private static WorkerResult[] WORKER_RESULTS = new WorkerResult[0];
    /**
     * Per-worker byte buffers kept across flushes when Tier 3 pools are on. Each parallel worker
     * touches only the slot with its own index.
     */
    private static com.mojang.blaze3d.vertex.ByteBufferBuilder[] ALLOC_POOL = new com.mojang.blaze3d.vertex.ByteBufferBuilder[0];

    /**
     * Each thread gets its own map, so parallel phase A tasks can look up and insert extractors
     * without locking.
     */
    private static final ThreadLocal<HashMap<String, CubicMatrixRenderer>> EXTRACTOR_TL =
        ThreadLocal.withInitial(HashMap::new);

    private Tier2dParallelEmit()
    {
    }

    /**
     * Goes through every bucket of the current snapshot and adds this flush's counts to
     * BBSPerfConfig once, at the end.
     */
    public static void flushAll()
    {
        Map<String, List<FastPathBatch.Submission>> batch = FastPathBatch.snapshotBatch();

        if (batch.isEmpty())
        {
            return;
        }

        long flushStartNs = System.nanoTime();

        // Counted only for non-empty snapshots, because the early return comes first; snapshot
        // uses this count as the divisor for its averages.
        BBSPerfConfig.tier2dFlushes += 1L;

        int bucketsProcessed = 0;
        int bucketsFallback = 0;
        int submissionsDrawn = 0;
        int totalDraws = 0;
        int failures = 0;

        GameRenderer gr = Minecraft.getInstance().gameRenderer;

        for (Map.Entry<String, List<FastPathBatch.Submission>> entry : batch.entrySet())
        {
            List<FastPathBatch.Submission> list = entry.getValue();

            if (list.isEmpty())
            {
                continue;
            }

            // The first submission decides the path for the whole bucket, and its instance
            // supplies the mesh IR shared by all of them.
            FastPathBatch.Submission sub = list.get(0);

            // A bucket whose first submission has no instance is counted as a fallback, but none
            // of its submissions is rendered here.
            if (sub.instance == null)
            {
                bucketsFallback += 1;
                continue;
            }

            SkinnedMeshIR ir = SkinnedMeshCache.getOrBuild(sub.instance);

            // The fast path needs a built IR with vertices and a cubic Model, which
            // extractMatricesFor can pose. Otherwise each submission renders on its own, and each
            // one that throws adds a failure.
            if (ir == null || ir.vertCount == 0 || !(sub.instance.model instanceof braridor.bbs_mod.cubic.data.model.Model))
            {
                for (FastPathBatch.Submission s : list)
                {
                    try
                    {
                        FastPathRenderer.renderOneFallback(s);
                    }
                    catch (Throwable ignored)
                    {
                        failures += 1;
                    }
                }

                bucketsFallback += 1;
                continue;
            }

            try
            {
                // A one-element array acts as an out parameter, so drawBucket can report its
                // draw-call count alongside the returned submission count.
                int[] drawOut = new int[1];
                int written = drawBucket(list, ir, drawOut);

                // Zero means no worker chunk was drawn. The bucket is then counted as a fallback,
                // but nothing is re-rendered for it.
                if (written > 0)
                {
                    bucketsProcessed += 1;
                    submissionsDrawn += written;
                    totalDraws += drawOut[0];
                }
                else
                {
                    bucketsFallback += 1;
                }
            }
            catch (Throwable t)
            {
                // Any throw out of drawBucket counts one failure and redraws the whole bucket
                // through the fallback renderer. Unlike the earlier fallback loop, throws from
                // those redraws are not counted.
                failures += 1;
                bucketsFallback += 1;

                if (!LOGGED_FIRST_FAILURE)
                {
                    LOGGED_FIRST_FAILURE = true;
                    LOG.warn("[tier2d] drawBucket threw for model={} — falling back. cause={}", sub.instance.id, t.toString(), t);
                }

                for (FastPathBatch.Submission s : list)
                {
                    try
                    {
                        FastPathRenderer.renderOneFallback(s);
                    }
                    catch (Throwable ignored)
                    {
                    }
                }
            }
        }

        BBSPerfConfig.tier2dBucketsProcessed += bucketsProcessed;
        BBSPerfConfig.tier2dBucketsFallback += bucketsFallback;
        BBSPerfConfig.tier2dSubmissions += submissionsDrawn;
        BBSPerfConfig.tier2dTotalDraws += totalDraws;
        BBSPerfConfig.tier2dFailures += failures;

        // Logged once, only after a flush in which at least one bucket took the parallel path. The
        // time covers the whole flush, fallbacks included.
        if (!LOGGED_FIRST_FLUSH && bucketsProcessed > 0)
        {
            LOGGED_FIRST_FLUSH = true;
            long elapsedNs = System.nanoTime() - flushStartNs;
            int workers = java.util.concurrent.ForkJoinPool.commonPool().getParallelism();

            LOG.info("[tier2d] FIRST parallel-emit flush — buckets={} subs={} draws={} workers={} ns={}",
                bucketsProcessed, submissionsDrawn, totalDraws, workers, elapsedNs);
        }
    }

    /**
     * Render one bucket. Bone matrices are extracted per submission, vertices
     * are emitted into one buffer per worker chunk in parallel, and the chunks
     * are drawn in order afterwards with the texture of the first submission.
     * Returns the number of submissions drawn.
     */
    private static int drawBucket(List<FastPathBatch.Submission> list, SkinnedMeshIR ir, int[] outDrawCount)
    {
        // n is at least 1, because flushAll skips empty lists.
        int n = list.size();

        // Grows to max(needed, twice the length) without copying. For example, 0 slots and n=5
        // gives 5, then n=7 gives 10. Dropping old contents is harmless, because every slot is
        // rewritten in phase A before it is read.
        ensureExtractorPool(n);

        /* Phase A — per-submission matrix extraction, in parallel when enabled.
         * Extractors are reused per model id and slot through a ThreadLocal
         * when pools are enabled. Falls back to serial extraction on exception. */
        long phaseANs = System.nanoTime();

        // Parallel only when enabled and there are at least two submissions. A single submission
        // is extracted directly on the calling thread.
        if (BBSPerfConfig.ENABLE_TIER2_PHASE_A_PARALLEL && n > 1)
        {
            final java.util.List<FastPathBatch.Submission> submissionsA = list;
            final int countA = n;
            try
            {
                // Each task writes a distinct slot, so the array needs no lock. Submissions that
                // share a model are serialized by the model lock inside extractMatricesFor.
                java.util.stream.IntStream.range(0, countA).parallel().forEach(i ->
                {
                    EXTRACTOR_POOL[i] = extractMatricesFor(submissionsA.get(i), i);
                });
                BBSPerfConfig.tier2fPhaseATasks += n;
            }
            catch (Throwable t)
            {
                // On any throw, all n submissions are extracted again serially, including ones
                // that already finished. A throw in this serial pass propagates to flushAll's
                // fallback.
                BBSPerfConfig.tier2fPhaseAFallbacks += 1L;
                if (!LOGGED_FIRST_FAILURE)
                {
                    LOGGED_FIRST_FAILURE = true;
                    LOG.warn("[tier2d] Phase A parallel threw — falling back to serial. cause={}", t.toString(), t);
                }
                for (int i = 0; i < n; i++)
                {
                    EXTRACTOR_POOL[i] = extractMatricesFor(list.get(i), i);
                }
            }
        }
        else
        {
            for (int i = 0; i < n; i++)
            {
                EXTRACTOR_POOL[i] = extractMatricesFor(list.get(i), i);
            }
        }

        BBSPerfConfig.tier2dPhaseANsAccum += System.nanoTime() - phaseANs;

        /* Tier 2f bookkeeping: when the parallel path was enabled, the Phase A
         * time is also attributed to the parallel counter. */
        if (BBSPerfConfig.ENABLE_TIER2_PHASE_A_PARALLEL && n > 1)
        {
            // Reads the clock again, so this figure also includes the time of the accumulation
            // just above.
            BBSPerfConfig.tier2fPhaseAParallelNs += System.nanoTime() - phaseANs;
        }

        /* Phase B-C — parallel emission, one buffer per worker chunk. Color and
         * light are taken per submission. */
        long phaseBCNs = System.nanoTime();
        int poolSize = java.util.concurrent.ForkJoinPool.commonPool().getParallelism();
        if (poolSize < 1) poolSize = 1;
        // Worked example: n=10 with parallelism 4 gives nWorkers=4 and chunkSize=ceil(10/4)=3, so
        // the chunks are [0,3), [3,6), [6,9) and [9,10). With n=3 and parallelism 8, three workers
        // take one submission each.
        int nWorkers = Math.min(n, poolSize);
        int chunkSize = (n + nWorkers - 1) / nWorkers;

        ensureWorkerResults(nWorkers);
        // Clears stale results so phase D never draws a mesh left over from an earlier bucket.
        for (int w = 0; w < nWorkers; w++) WORKER_RESULTS[w] = null;

        // Locals are copied into finals for the lambda. The worker buffer is sized at twice
        // IRIS_EXT_BYTES_PER_VERT bytes per vertex per instance.
        final int chunkLength = chunkSize;
        final int total = n;
        final java.util.List<FastPathBatch.Submission> submissions = list;
        final SkinnedMeshIR meshIr = ir;
        /* Buffer sizing: twice the assumed per-vertex stride as headroom. */
        final int bytesPerInstance = ir.vertCount * IRIS_EXT_BYTES_PER_VERT * 2;

        /* Each worker emits its chunk into its own ByteBufferBuilder and keeps
         * the built mesh for the draw phase; buffers are released on failure. */
        try
        {
            java.util.stream.IntStream.range(0, nWorkers).parallel().forEach(worker ->
            {
                int start = worker * chunkLength;
                int end = Math.min(start + chunkLength, total);

                // Because of ceiling division, a trailing worker can get an empty range. For
                // example, n=9 with 4 workers gives chunkSize 3, and worker 3 starts at 9.
                if (start >= total) return;

                int subsInChunk = end - start;
                // Example: vertCount 200 gives 200*96*2 = 38400 bytes per instance, so a chunk of
                // 3 asks for 115200+4096 = 119296 bytes. A pooled buffer keeps whatever capacity
                // it was first created with.
                int initialCapacity = bytesPerInstance * subsInChunk + 4096;

                /* Tier 3 — pooled ByteBufferBuilder, cleared with .discard() on reuse. */
                com.mojang.blaze3d.vertex.ByteBufferBuilder alloc = null;
                boolean pooledAlloc = false;
                com.mojang.blaze3d.vertex.BufferBuilder builder;

                try
                {
                    if (BBSPerfConfig.ENABLE_TIER3_POOLS)
                    {
                        alloc = ALLOC_POOL[worker];
                        if (alloc == null)
                        {
                            alloc = new com.mojang.blaze3d.vertex.ByteBufferBuilder(initialCapacity);
                            ALLOC_POOL[worker] = alloc;
                            // Workers run concurrently, so these shared counters are incremented
                            // under the class lock.
                            synchronized (Tier2dParallelEmit.class) { BBSPerfConfig.tier3AllocFreshAllocs += 1L; }
                        }
                        else
                        {
                            // Clears the previous flush's contents before the buffer is reused.
                            alloc.discard();
                            synchronized (Tier2dParallelEmit.class) { BBSPerfConfig.tier3AllocReuses += 1L; }
                        }
                        pooledAlloc = true;
                    }
                    else
                    {
                        alloc = new com.mojang.blaze3d.vertex.ByteBufferBuilder(initialCapacity);
                    }
                    // Uses triangle topology with the ENTITY vertex format. emitInstance splits
                    // each quad into two triangles to match.
                    builder = new com.mojang.blaze3d.vertex.BufferBuilder(
                        alloc, com.mojang.blaze3d.PrimitiveTopology.TRIANGLES,
                        com.mojang.blaze3d.vertex.DefaultVertexFormat.ENTITY
                    );
                }
                catch (Throwable alfail)
                {
                    if (!LOGGED_FIRST_FAILURE)
                    {
                        LOGGED_FIRST_FAILURE = true;
                        LOG.warn("[tier2d] BufferBuilder construct threw — cause={}", alfail.toString(), alfail);
                    }
                    // Leaves this worker's result slot null, so its chunk is skipped in phase D.
                    return;
                }

                int written = 0;

                try
                {
                    // A null extractor means extractMatricesFor found no renderer, instance, cubic
                    // model or animator, so that submission is skipped and not counted.
                    for (int i = start; i < end; i++)
                    {
                        CubicMatrixRenderer ex = EXTRACTOR_POOL[i];
                        if (ex == null) continue;
                        emitInstance(builder, submissions.get(i), meshIr, ex);
                        written++;
                    }
                }
                catch (Throwable emit)
                {
                    // A throw stops this chunk early. If at least one instance was emitted before
                    // it, the chunk is still built and drawn.
                    if (!LOGGED_FIRST_FAILURE)
                    {
                        LOGGED_FIRST_FAILURE = true;
                        LOG.warn("[tier2d] worker emit threw — cause={}", emit.toString(), emit);
                    }
                }

                if (written > 0)
                {
                    com.mojang.blaze3d.vertex.MeshData built;
                    try
                    {
                        built = builder.buildOrThrow();
                    }
                    catch (Throwable bEx)
                    {
                        // Pooled buffers stay in ALLOC_POOL for the next flush, so only an
                        // unpooled buffer is closed here.
                        if (!pooledAlloc)
                        {
                            try { alloc.close(); } catch (Throwable ignored) {}
                        }
                        if (!LOGGED_FIRST_FAILURE)
                        {
                            LOGGED_FIRST_FAILURE = true;
                            LOG.warn("[tier2d] builder.end threw — cause={}", bEx.toString(), bEx);
                        }
                        return;
                    }
                    // The buffer and the built mesh now belong to this result until phase D, or
                    // the cleanup below, closes them.
                    WORKER_RESULTS[worker] = new WorkerResult(alloc, built, written, pooledAlloc);
                    BBSPerfConfig.tier2dParallelTasks += 1L;
                }
                else
                {
                    // A chunk with nothing written still ends its builder. Any throw from that is
                    // ignored, and an unpooled buffer is released.
                    try { builder.buildOrThrow().close(); } catch (Throwable ignored) {}
                    if (!pooledAlloc)
                    {
                        try { alloc.close(); } catch (Throwable ignored) {}
                    }
                }
            });
        }
        catch (Throwable t)
        {
            /* Cleanup any allocators that succeeded even if a later worker threw. */
            for (int w = 0; w < nWorkers; w++)
            {
                // Releases the meshes of workers that finished before another worker threw, so
                // nothing is left open when the exception goes on to flushAll.
                WorkerResult r = WORKER_RESULTS[w];
                if (r != null)
                {
                    try { r.built.close(); } catch (Throwable ignored) {}
                    if (!r.pooled) try { r.alloc.close(); } catch (Throwable ignored) {}
                    WORKER_RESULTS[w] = null;
                }
            }

            // Rethrown so flushAll counts the failure and redraws the bucket through the fallback
            // renderer.
            throw t;
        }

        BBSPerfConfig.tier2dPhaseBCNsAccum += System.nanoTime() - phaseBCNs;

        /* Phase D — sequential draw calls on the render thread, one per worker
         * chunk. The first submission's texture is bound once for the bucket. */

        long phaseDNs = System.nanoTime();

        // The texture comes from the first submission's form, or from its instance when the form
        // has none. It is bound once, so every submission in the bucket draws with it.
        braridor.bbs_mod.resources.Link texture = list.get(0).form.texture.get();
        if (texture == null)
        {
            texture = list.get(0).instance.getTexture();
        }

        if (texture != null)
        {
            try { BBSModClient.getTextures().bindTexture(texture); }
            catch (Throwable ignored) {}
        }

        int drawCount = 0;
        int totalWritten = 0;

        // Draws run in worker order, so submissions are drawn in list order.
        for (int w = 0; w < nWorkers; w++)
        {
            WorkerResult r = WORKER_RESULTS[w];
            if (r == null) continue;

            try
            {
                // Each chunk's mesh is passed to SofortZeichner.zeichnen with the translucent-cull
                // entity pipeline and a copy of the current model-view matrix.
                braridor.bbs_mod.graphics.SofortZeichner.zeichnen(
                    RenderPipelines.ENTITY_TRANSLUCENT_CULL,
                    r.built,
                    com.mojang.blaze3d.systems.RenderSystem.getModelViewMatrixCopy(),
                    null,
                    null,
                    null
                );
                drawCount++;
                totalWritten += r.writtenCount;
            }
            catch (Throwable drawEx)
            {
                // A failed draw is logged once, and its submissions are left out of totalWritten.
                // The mesh is still closed below.
                if (!LOGGED_FIRST_FAILURE)
                {
                    LOGGED_FIRST_FAILURE = true;
                    LOG.warn("[tier2d] drawWithGlobalProgram threw — cause={}", drawEx.toString(), drawEx);
                }
            }

            try { r.built.close(); } catch (Throwable ignored) {}
            if (!r.pooled) try { r.alloc.close(); } catch (Throwable ignored) {}
            WORKER_RESULTS[w] = null;
        }
        BBSPerfConfig.tier2dPhaseDNsAccum += System.nanoTime() - phaseDNs;

        /* Drop strong refs to allow GC. The pool array itself stays. */
        for (int i = 0; i < n; i++) EXTRACTOR_POOL[i] = null;

        /* Draw count is read by the caller for accounting. */
        outDrawCount[0] = drawCount;

        // Counts only submissions in chunks that drew successfully. Zero makes flushAll count the
        // bucket as a fallback.
        return totalWritten;
    }

    /**
     * Phase A — pose the submission's model through its animator and run the
     * matrix extractor over it. With pools enabled the extractor is cached per
     * model id and slot in a ThreadLocal. Returns the populated extractor, or
     * {@code null} when the submission has no renderer, instance, cubic model
     * or animator.
     */
    private static CubicMatrixRenderer extractMatricesFor(FastPathBatch.Submission s, int slot)
    {
        braridor.bbs_mod.forms.renderers.ModelFormRenderer renderer = s.renderer;

        if (renderer == null) return null;

        // Casting to the mixin accessor exposes the renderer's animator and pose, which are used
        // below.
        ModelFormRendererAccessor accessor = (ModelFormRendererAccessor) renderer;

        ModelInstance instance = s.instance;

        if (instance == null) return null;

        braridor.bbs_mod.cubic.data.model.Model cubic = null;

        if (instance.model instanceof braridor.bbs_mod.cubic.data.model.Model m)
        {
            cubic = m;
        }
        else
        {
            return null;
        }

        // Makes sure the renderer has an animator for this submission's transition before it is
        // read.
        accessor.bbstools$ensureAnimator(s.transition);

        var animator = accessor.bbstools$getAnimator();

        if (animator == null) return null;

        /* Caller's world matrix, then a half turn around Y. */
        com.mojang.blaze3d.vertex.PoseStack stack = new com.mojang.blaze3d.vertex.PoseStack();
        stack.mulPose(s.worldMatrix);
        // A half turn about Y (π radians) is applied after the submission's world matrix.
        stack.mulPose(com.mojang.math.Axis.YP.rotation(3.1415927F));

        CubicMatrixRenderer ex;

        if (BBSPerfConfig.ENABLE_TIER3_POOLS)
        {
            String modelId = instance.id;
            HashMap<String, CubicMatrixRenderer> cache = EXTRACTOR_TL.get();
            // One extractor per model id and bucket slot. A null model id is never looked up or
            // cached, so it always gets a new extractor.
            String key = modelId + '\0' + slot;
            // Example: model id "a" at slot 2 gives the key "a", then a NUL character, then "2". A
            // null id skips the lookup, so ex stays null and a new extractor is made.
            ex = modelId == null ? null : cache.get(key);
            if (ex == null)
            {
                ex = new CubicMatrixRenderer(cubic);
                if (modelId != null) cache.put(key, ex);
                BBSPerfConfig.tier3ExtractorFresh += 1L;
            }
            else
            {
                BBSPerfConfig.tier3ExtractorReuses += 1L;
            }
        }
        else
        {
            /* Unpooled: fresh extractor per submission. */
            ex = new CubicMatrixRenderer(cubic);
        }

        // The model is shared by every submission of this instance, so posing and extraction
        // hold its lock, and the pose is reset before this submission's actions and pose are
        // applied. Without the reset, the previous submission's pose would carry over.
        synchronized (instance.model)
        {
            instance.model.resetPose();
            animator.applyActions(s.entity, instance, s.transition);
            instance.model.applyPose(accessor.bbstools$getPose());
            // Fills the extractor's matrices with the posed bones under the pose stack built
            // above. emitVert reads those matrices.
            CubicRenderer.processRenderModel(ex, null, stack, cubic);
        }

        return ex;
    }

    /**
     * Emit 6 verts/quad for one instance into the builder, skinned with the
     * extractor's bone matrices, tinted by form, submission and instance
     * colors, with the submission's packed light and overlay.
     */
    private static void emitInstance(com.mojang.blaze3d.vertex.BufferBuilder builder,
                                     FastPathBatch.Submission s, SkinnedMeshIR ir, CubicMatrixRenderer ex)
    {
        // Copies the form color first, so multiplying in the submission color does not change the
        // form's stored value.
        Color formColor = s.form.color.get().copy();
        formColor.mul(s.color);

        Color instColor = new Color().set(s.instance.config.color.get().intValue());

        // The final tint is the per-channel product of the form, submission and instance colors.
        float fr = formColor.r * instColor.r;
        float fg = formColor.g * instColor.g;
        float fb = formColor.b * instColor.b;
        float fa = formColor.a * instColor.a;

        // Packed light keeps one coordinate in the low 16 bits and the other in the high 16 bits.
        // For example, 0x00F000F0 gives 240 and 240.
        int lightU = s.light & 0xFFFF;
        int lightV = s.light >> 16 & 0xFFFF;
        int overlay = s.overlay;

        int boneSlots = ex.matrices.size();

        Vector4f pTmp = new Vector4f();
        Vector3f nTmp = new Vector3f();

        int quads = ir.quadCount;

        // Quad q owns vertices 4q to 4q+3 and is written as triangles (0,1,2) and (0,2,3). For
        // example, q=2 emits 8,9,10 and 8,10,11, so each instance adds 6*quadCount vertices.
        for (int q = 0; q < quads; q++)
        {
            int base = q * 4;

            emitVert(builder, ir, ex, boneSlots, base + 0, fr, fg, fb, fa, overlay, lightU, lightV, pTmp, nTmp);
            emitVert(builder, ir, ex, boneSlots, base + 1, fr, fg, fb, fa, overlay, lightU, lightV, pTmp, nTmp);
            emitVert(builder, ir, ex, boneSlots, base + 2, fr, fg, fb, fa, overlay, lightU, lightV, pTmp, nTmp);

            emitVert(builder, ir, ex, boneSlots, base + 0, fr, fg, fb, fa, overlay, lightU, lightV, pTmp, nTmp);
            emitVert(builder, ir, ex, boneSlots, base + 2, fr, fg, fb, fa, overlay, lightU, lightV, pTmp, nTmp);
            emitVert(builder, ir, ex, boneSlots, base + 3, fr, fg, fb, fa, overlay, lightU, lightV, pTmp, nTmp);
        }
    }

    private static void emitVert(com.mojang.blaze3d.vertex.BufferBuilder builder,
                                 SkinnedMeshIR ir, CubicMatrixRenderer ex, int boneSlots,
                                 int vIdx, float cr, float cg, float cb, float ca,
                                 int overlay, int lightU, int lightV,
                                 Vector4f pTmp, Vector3f nTmp)
    {
        /* Only the first bone index of a vertex is used; out-of-range falls back to bone 0. */
        int bi = ir.boneIndices[vIdx * 4];

        // Reads the index at stride 4 and clamps any index outside the extractor's matrix list to
        // bone 0.
        if (bi < 0 || bi >= boneSlots) bi = 0;
        org.joml.Matrix4f bone = ex.matrices.get(bi);

        // Positions and normals use three floats per vertex and UVs use two, so all three arrays
        // are indexed from the same vertex number.
        int pi = vIdx * 3;
        pTmp.set(ir.positions[pi], ir.positions[pi + 1], ir.positions[pi + 2], 1F);
        // With w set to 1 the bone's translation applies to the position. transformDirection
        // applies only the rotation and scale to the normal, without renormalizing it.
        bone.transform(pTmp);

        nTmp.set(ir.normals[pi], ir.normals[pi + 1], ir.normals[pi + 2]);
        bone.transformDirection(nTmp);

        int ui = vIdx * 2;
        builder.addVertex(pTmp.x, pTmp.y, pTmp.z)
            .setColor(cr, cg, cb, ca)
            .setUv(ir.uvs[ui], ir.uvs[ui + 1])
            .setOverlay(overlay)
            .setUv2(lightU, lightV)
            .setNormal(nTmp.x, nTmp.y, nTmp.z);
    }

    /**
     * Replaces the array without copying, which drawBucket allows because it writes every slot it
     * uses before reading it.
     */
    private static void ensureExtractorPool(int needed)
    {
        if (EXTRACTOR_POOL.length < needed)
        {
            EXTRACTOR_POOL = new CubicMatrixRenderer[Math.max(needed, EXTRACTOR_POOL.length * 2)];
        }
    }

    /**
     * Per-worker ByteBufferBuilder + finished MeshData for deferred draw.
     */
    private static final class WorkerResult
    {
        /**
         * These fields are set once by the worker, then read and closed by phase D or the cleanup
         * path. pooled tells whether alloc belongs to ALLOC_POOL and must stay open.
         */
        final com.mojang.blaze3d.vertex.ByteBufferBuilder alloc;
        final com.mojang.blaze3d.vertex.MeshData built;
        final int writtenCount;
        final boolean pooled;

        WorkerResult(com.mojang.blaze3d.vertex.ByteBufferBuilder alloc,
                     com.mojang.blaze3d.vertex.MeshData built,
                     int writtenCount,
                     boolean pooled)
        {
            this.alloc = alloc;
            this.built = built;
            this.writtenCount = writtenCount;
            this.pooled = pooled;
        }
    }

    /**
     * WORKER_RESULTS is replaced without copying, because it is cleared before use. ALLOC_POOL is
     * grown with copyOf, so pooled buffers survive the growth.
     */
    private static void ensureWorkerResults(int needed)
    {
        if (WORKER_RESULTS.length < needed)
        {
            WORKER_RESULTS = new WorkerResult[Math.max(needed, WORKER_RESULTS.length * 2)];
        }
        if (ALLOC_POOL.length < needed)
        {
            ALLOC_POOL = java.util.Arrays.copyOf(ALLOC_POOL, Math.max(needed, ALLOC_POOL.length * 2));
        }
    }

    /**
     * Bytes per vertex assumed when sizing the worker buffers.
     */
    private static final int IRIS_EXT_BYTES_PER_VERT = 96;

    /**
     * Averages are taken per counted flush and converted from ns to ms. For example, a phase A
     * total of 30,000,000 ns over 10 flushes shows as 3.00ms. With zero flushes every average is
     * 0.
     */
    public static String snapshot()
    {
        long flushes = BBSPerfConfig.tier2dFlushes;
        double avgPhaseAMs = flushes == 0 ? 0D : (double) BBSPerfConfig.tier2dPhaseANsAccum / flushes / 1_000_000D;
        double avgPhaseBCMs = flushes == 0 ? 0D : (double) BBSPerfConfig.tier2dPhaseBCNsAccum / flushes / 1_000_000D;
        double avgPhaseDMs = flushes == 0 ? 0D : (double) BBSPerfConfig.tier2dPhaseDNsAccum / flushes / 1_000_000D;
        double avgDrawsPerFlush = flushes == 0 ? 0D : (double) BBSPerfConfig.tier2dTotalDraws / flushes;

        return String.format(
            "flushes=%d buckets=%d fallback=%d subs=%d parTasks=%d draws=%d (avg %.1f/flush) phaseA=%.2fms phaseBC=%.2fms phaseD=%.2fms",
            flushes,
            BBSPerfConfig.tier2dBucketsProcessed,
            BBSPerfConfig.tier2dBucketsFallback,
            BBSPerfConfig.tier2dSubmissions,
            BBSPerfConfig.tier2dParallelTasks,
            BBSPerfConfig.tier2dTotalDraws,
            avgDrawsPerFlush,
            avgPhaseAMs,
            avgPhaseBCMs,
            avgPhaseDMs
        );
    }

    /**
     * Re-arms both one-shot logs and zeroes the tier2d counters only. The tier2f and tier3
     * counters updated in this class keep their values.
     */
    public static void resetCounters()
    {
        LOGGED_FIRST_FLUSH = false;
        LOGGED_FIRST_FAILURE = false;

        BBSPerfConfig.tier2dFlushes = 0L;
        BBSPerfConfig.tier2dBucketsProcessed = 0L;
        BBSPerfConfig.tier2dBucketsFallback = 0L;
        BBSPerfConfig.tier2dSubmissions = 0L;
        BBSPerfConfig.tier2dParallelTasks = 0L;
        BBSPerfConfig.tier2dTotalDraws = 0L;
        BBSPerfConfig.tier2dPhaseANsAccum = 0L;
        BBSPerfConfig.tier2dPhaseBCNsAccum = 0L;
        BBSPerfConfig.tier2dPhaseDNsAccum = 0L;
        BBSPerfConfig.tier2dFailures = 0L;
    }
}
