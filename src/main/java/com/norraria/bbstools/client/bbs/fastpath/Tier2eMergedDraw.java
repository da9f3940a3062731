package com.norraria.bbstools.client.bbs.fastpath;

import com.norraria.bbstools.client.bbs.mesh.SkinnedMeshCache;
import com.norraria.bbstools.client.bbs.mesh.SkinnedMeshIR;
import com.norraria.bbstools.client.mixin.bbs.ModelFormRendererAccessor;
import com.norraria.bbstools.perf.BBSPerfConfig;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.IntStream;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.cubic.ModelInstance;
import braridor.bbs_mod.cubic.animation.IAnimator;
import braridor.bbs_mod.cubic.data.model.Model;
import braridor.bbs_mod.cubic.render.CubicMatrixRenderer;
import braridor.bbs_mod.cubic.render.CubicRenderer;
import braridor.bbs_mod.forms.renderers.ModelFormRenderer;
import braridor.bbs_mod.graphics.SofortZeichner;
import braridor.bbs_mod.resources.Link;
import braridor.bbs_mod.utils.colors.Color;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderPipelines;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tier 2e — merged-buffer draw with a parallel worker pool.
 *
 * <p>Every submission of a model bucket is emitted into worker-local
 * buffers, the bytes are concatenated into a single master buffer and
 * the bucket is submitted as ONE draw.
 *
 * <p>The skinned mesh IR cache turns per-instance emission into a flat
 * indexed loop over position+normal+uv+boneIdx arrays.
 *
 * <h3>Three-phase render per bucket</h3>
 *
 * <ol>
 *   <li><b>Phase A (sequential, main thread):</b> per submit, run the
 *       engine's animator to compute the bone-matrix payload. Stash
 *       the extractor renderer reference into the shared pool slot.</li>
 *
 *   <li><b>Phase B+C (parallel, workers):</b> each worker builds a
 *       {@code BufferBuilder} backed by its own freshly allocated
 *       {@code ByteBufferBuilder}, walks its slice of submissions,
 *       emits all quads, and finalises via {@code buildOrThrow()}.
 *       Worker result = {@code (ByteBufferBuilder, MeshData,
 *       writtenCount)} triple.</li>
 *
 *   <li><b>Phase E (sequential, main thread):</b> compute the total
 *       byte/vertex/index count from worker DrawStates, allocate ONE
 *       master builder, copy each worker's bytes into it, build a
 *       combined DrawState and submit via
 *       {@code SofortZeichner.zeichnen()} with the ENTITY_TRANSLUCENT_CULL
 *       pipeline. Then close everything.</li>
 * </ol>
 */
public final class Tier2eMergedDraw
{
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/fast-path/tier2e");

    private static volatile boolean LOGGED_FIRST_FLUSH = false;
    private static volatile boolean LOGGED_FIRST_FAILURE = false;

    /** Phase A scratch. Reused across submits within a flush. */
    private static CubicMatrixRenderer[] EXTRACTOR_POOL = new CubicMatrixRenderer[0];

    /** Worker → main result slots. Length set by parallelism. */
    private static WorkerResult[] WORKER_RESULTS = new WorkerResult[0];

    /** Conservative per-vertex byte estimate for capacity hints; a 2×
     *  safety factor is applied on top of it below. */
    private static final int IRIS_EXT_BYTES_PER_VERT = 96;

    private Tier2eMergedDraw() {}

    /**
     * Take the snapshot batch and emit one merged draw per model bucket
     * (or fall back to per-instance for unsupported paths). Returns
     * silently when the batch is empty.
     */
    public static void flushAll()
    {
        Map<String, List<FastPathBatch.Submission>> batch = FastPathBatch.snapshotBatch();
        if (batch.isEmpty()) return;

        final long flushStartNs = System.nanoTime();

        BBSPerfConfig.tier2eFlushes += 1L;

        int bucketsProcessed = 0;
        int bucketsFallback = 0;
        int submissionsDrawn = 0;
        int mergedDraws = 0;
        int failures = 0;
        GameRenderer gr = Minecraft.getInstance().gameRenderer;

        for (Map.Entry<String, List<FastPathBatch.Submission>> entry : batch.entrySet())
        {
            List<FastPathBatch.Submission> list = entry.getValue();
            if (list.isEmpty()) continue;

            FastPathBatch.Submission first = list.get(0);

            // A bucket whose first submission has no instance is only counted. None of its
            // submissions are drawn.
            if (first.instance == null)
            {
                bucketsFallback++;
                continue;
            }

            SkinnedMeshIR ir = SkinnedMeshCache.getOrBuild(first.instance);
            // Unsupported buckets are drawn one submission at a time. Each failed submission adds
            // one to failures.
            if (ir == null || ir.vertCount == 0 || !(first.instance.model instanceof Model))
            {
                bucketsFallback++;
                for (FastPathBatch.Submission s : list)
                {
                    try { FastPathRenderer.renderOneFallback(s); }
                    catch (Throwable t) { failures++; }
                }
                continue;
            }

            try
            {
                int written = drawBucket(list, ir);
                if (written > 0)
                {
                    bucketsProcessed++;
                    submissionsDrawn += written;
                    mergedDraws++;
                }
                else
                {
                    bucketsFallback++;
                }
            }
            catch (Throwable t)
            {
                failures++;
                bucketsFallback++;
                // This one-shot latch is shared with the worker threads and with resetCounters, so
                // only the first failure of any kind is logged.
                if (!LOGGED_FIRST_FAILURE)
                {
                    LOGGED_FIRST_FAILURE = true;
                    LOG.warn("[tier2e] drawBucket threw for model={} — falling back. cause={}",
                            first.instance.id, t.toString(), t);
                }
                // Fall back to per-instance rendering for the whole bucket.
                for (FastPathBatch.Submission s : list)
                {
                    try { FastPathRenderer.renderOneFallback(s); }
                    catch (Throwable ignored) {}
                }
            }
        }

        BBSPerfConfig.tier2eBucketsProcessed += bucketsProcessed;
        BBSPerfConfig.tier2eBucketsFallback += bucketsFallback;
        BBSPerfConfig.tier2eSubmissions += submissionsDrawn;
        BBSPerfConfig.tier2eMergedDraws += mergedDraws;
        BBSPerfConfig.tier2eFailures += failures;

        if (!LOGGED_FIRST_FLUSH && bucketsProcessed > 0)
        {
            LOGGED_FIRST_FLUSH = true;
            long elapsedNs = System.nanoTime() - flushStartNs;
            // This reports the pool's parallelism, not the per-bucket worker count, which can be
            // smaller.
            int workers = ForkJoinPool.commonPool().getParallelism();
            LOG.info("[tier2e] FIRST merged-buffer flush — buckets={} subs={} mergedDraws={} workers={} ns={}",
                    bucketsProcessed, submissionsDrawn, mergedDraws, workers, elapsedNs);
        }
    }

    private static int drawBucket(List<FastPathBatch.Submission> list,
                                   SkinnedMeshIR ir)
    {
        final int n = list.size();
        ensureExtractorPool(n);

        // ── Phase A — main thread, sequential ─────────────────────────
        long phaseANs = System.nanoTime();
        for (int i = 0; i < n; i++)
        {
            // Phase A stays sequential because each call resets, animates and re-poses
            // instance.model and then snapshots the bone matrices into a new extractor. Only the
            // snapshot is read by the workers, so the shared pose can be overwritten by the next
            // submission.
            EXTRACTOR_POOL[i] = extractMatricesFor(list.get(i));
        }
        BBSPerfConfig.tier2ePhaseANsAccum += System.nanoTime() - phaseANs;

        // ── Phase B + C — workers ─────────────────────────────────────
        long phaseBCNs = System.nanoTime();
        final int poolSize = ForkJoinPool.commonPool().getParallelism();
        // A reported parallelism below 1 is treated as 1, and there are never more workers than
        // submissions.
        final int nWorkers = Math.min(n, poolSize < 1 ? 1 : poolSize);
        // Ceiling division, so every submission falls into exactly one chunk. For example, n=5
        // with 4 workers gives chunkSize 2 and chunks [0,2), [2,4) and [4,5); worker 3 starts at
        // 6. n is at least 1 here because flushAll skips empty lists, so nWorkers is never zero.
        final int chunkSize = (n + nWorkers - 1) / nWorkers;
        ensureWorkerResults(nWorkers);
        // Slots can still hold entries from an earlier bucket, and a worker that fails or returns
        // early never writes its slot. Nulling first keeps Phase E from merging stale meshes.
        for (int w = 0; w < nWorkers; w++) WORKER_RESULTS[w] = null;

        // Capture loop variables for the lambda. nWorkers / chunkSize / n
        // are stable across the IntStream but Java requires effectively-final.
        final int fnWorkers = nWorkers;
        final int fChunkSize = chunkSize;
        final int fN = n;
        final List<FastPathBatch.Submission> fList = list;
        final SkinnedMeshIR fIR = ir;
        // The size hint is vertCount times 96 bytes, doubled. For example, 400 vertices give
        // 76,800 bytes per instance, and a chunk adds 4096 on top.
        final int fEstimatedBytesPerInstance = ir.vertCount * IRIS_EXT_BYTES_PER_VERT * 2;

        try
        {
            IntStream.range(0, fnWorkers).parallel().forEach(worker -> {
                final int start = worker * fChunkSize;
                final int end = Math.min(start + fChunkSize, fN);
                // Rounding up the chunk size can leave trailing workers with no range (worker 3 in
                // the n=5 example). They return before allocating anything, which leaves their
                // result slot null.
                if (start >= fN) return;

                final int subsInChunk = end - start;
                final int initialCapacity = fEstimatedBytesPerInstance * subsInChunk + 4096;

                ByteBufferBuilder alloc;
                BufferBuilder b;
                MeshData built;
                int written = 0;

                try
                {
                    alloc = new ByteBufferBuilder(initialCapacity);
                    b = new BufferBuilder(alloc, PrimitiveTopology.TRIANGLES, DefaultVertexFormat.ENTITY);
                }
                catch (Throwable err)
                {
                    if (!LOGGED_FIRST_FAILURE)
                    {
                        LOGGED_FIRST_FAILURE = true;
                        LOG.warn("[tier2e] BufferBuilder construct threw — cause={}", err.toString(), err);
                    }
                    return;
                }

                try
                {
                    // Single BufferBuilder accumulates every quad in
                    // this chunk; one MeshData allocation per worker.
                    for (int i = start; i < end; i++)
                    {
                        CubicMatrixRenderer ex = EXTRACTOR_POOL[i];
                        // A null extractor, meaning no renderer, instance or animator, is skipped
                        // and not counted as written.
                        if (ex == null) continue;
                        emitInstance(b, fList.get(i), fIR, ex);
                        written++;
                    }
                }
                catch (Throwable err)
                {
                    // Keep whatever was emitted before the failure.
                    if (!LOGGED_FIRST_FAILURE)
                    {
                        LOGGED_FIRST_FAILURE = true;
                        LOG.warn("[tier2e] worker emit threw — cause={}", err.toString(), err);
                    }
                }

                if (written > 0)
                {
                    try
                    {
                        built = b.buildOrThrow();
                    }
                    catch (Throwable err)
                    {
                        // On a failed build the allocator is released here and the slot stays
                        // null, so Phase E skips this worker.
                        try { alloc.close(); } catch (Throwable ignored) {}
                        return;
                    }
                    // Each worker writes only its own index. The array is sized before the
                    // parallel stream starts, so workers never share a slot and need no locking.
                    WORKER_RESULTS[worker] = new WorkerResult(alloc, built, written);
                }
                else
                {
                    // With nothing counted as written, the builder is still finalised and closed,
                    // and the allocator is released. Any failure, such as building an empty
                    // buffer, is ignored.
                    try { b.buildOrThrow().close(); } catch (Throwable ignored) {}
                    try { alloc.close(); } catch (Throwable ignored) {}
                }
            });
        }
        catch (Throwable t)
        {
            for (int w = 0; w < nWorkers; w++)
            {
                WorkerResult r = WORKER_RESULTS[w];
                if (r == null) continue;
                try { r.built.close(); } catch (Throwable ignored) {}
                try { r.alloc.close(); } catch (Throwable ignored) {}
                WORKER_RESULTS[w] = null;
            }
            throw t;
        }
        BBSPerfConfig.tier2ePhaseBCNsAccum += System.nanoTime() - phaseBCNs;

        // ── Phase E — sequential, main thread, merge + draw ──────────
        long phaseENs = System.nanoTime();

        // Sum bytes / verts / indices. Use the first non-empty worker
        // result's DrawState as the template — vertex format and
        // topology are uniform across a bucket.
        int totalBytes = 0;
        int totalVerts = 0;
        int totalIndices = 0;
        int totalWritten = 0;
        MeshData.DrawState refParams = null;

        for (int w = 0; w < nWorkers; w++)
        {
            WorkerResult r = WORKER_RESULTS[w];
            if (r == null) continue;

            ByteBuffer buf = r.built.vertexBuffer();
            int remaining = buf.remaining();
            if (remaining <= 0) continue;

            MeshData.DrawState p = r.built.drawState();
            totalBytes += remaining;
            totalVerts += p.vertexCount();
            totalIndices += p.indexCount();
            totalWritten += r.writtenCount;

            // Format, topology and index type come from the first non-empty worker. Only the
            // vertex and index counts are summed.
            if (refParams == null) refParams = p;
        }

        // Returning 0 makes flushAll count the bucket as a fallback, but nothing is re-rendered
        // for it. Only a thrown exception triggers per-instance fallback.
        if (totalBytes == 0 || refParams == null)
        {
            // Empty merged buffer — bail without allocating, but still
            // clean up worker results.
            cleanupWorkers(nWorkers);
            for (int i = 0; i < n; i++) EXTRACTOR_POOL[i] = null;
            BBSPerfConfig.tier2ePhaseENsAccum += System.nanoTime() - phaseENs;
            return 0;
        }

        ByteBufferBuilder masterAlloc = null;
        MeshData masterBuilt = null;
        boolean drewOk = false;

        try
        {
            masterAlloc = new ByteBufferBuilder(totalBytes);
            // The master buffer is sized exactly to the summed worker bytes, so the copies below
            // fill it completely.
            long masterPtr = masterAlloc.reserve(totalBytes);
            ByteBuffer master = MemoryUtil.memByteBuffer(masterPtr, totalBytes);
            master.clear();

            // Concatenate every worker's bytes into master.
            for (int w = 0; w < nWorkers; w++)
            {
                WorkerResult r = WORKER_RESULTS[w];
                if (r == null) continue;
                ByteBuffer src = r.built.vertexBuffer();
                if (src.remaining() <= 0) continue;

                // Restore src's position/limit after the relative put.
                int srcPos = src.position();
                int srcLim = src.limit();
                master.put(src);
                src.position(srcPos).limit(srcLim);
            }

            // Finalise master: flip() sets limit=position, position=0.
            master.flip();
            ByteBufferBuilder.Result cb = masterAlloc.build();

            MeshData.DrawState mergedParams = new MeshData.DrawState(
                    refParams.format(),
                    totalVerts,
                    totalIndices,
                    refParams.primitiveTopology(),
                    refParams.indexType());

            masterBuilt = new MeshData(cb, mergedParams);

            // Bind the bucket's texture (use first sub's) and submit.
            Link texture = list.get(0).form.texture.get();
            if (texture == null) texture = list.get(0).instance.getTexture();
            if (texture != null)
            {
                try { BBSModClient.getTextures().bindTexture(texture); }
                catch (Throwable ignored) {}
            }

            // Vertices were already transformed by each submission's world matrix in Phase A, so
            // only the current model-view matrix is applied here.
            SofortZeichner.zeichnen(RenderPipelines.ENTITY_TRANSLUCENT_CULL, masterBuilt,
                    RenderSystem.getModelViewMatrixCopy(), null, null, null);

            drewOk = true;
            BBSPerfConfig.tier2eMergedBytes += totalBytes;
        }
        catch (Throwable t)
        {
            if (!LOGGED_FIRST_FAILURE)
            {
                LOGGED_FIRST_FAILURE = true;
                LOG.warn("[tier2e] merge/draw threw — cause={}", t.toString(), t);
            }
            throw t;
        }
        finally
        {
            // Master and worker buffers are closed whether or not the draw succeeded. Extractor
            // slots are cleared so that finished renderers are not kept alive between flushes.
            if (masterBuilt != null)
            {
                try { masterBuilt.close(); } catch (Throwable ignored) {}
            }
            if (masterAlloc != null)
            {
                try { masterAlloc.close(); } catch (Throwable ignored) {}
            }

            cleanupWorkers(nWorkers);

            for (int i = 0; i < n; i++) EXTRACTOR_POOL[i] = null;
        }

        BBSPerfConfig.tier2ePhaseENsAccum += System.nanoTime() - phaseENs;

        // Failures in the merge/draw step are rethrown above, so flushAll falls back to
        // per-instance rendering for the bucket.
        return drewOk ? totalWritten : 0;
    }

    private static void cleanupWorkers(int nWorkers)
    {
        for (int w = 0; w < nWorkers; w++)
        {
            WorkerResult r = WORKER_RESULTS[w];
            if (r == null) continue;
            try { r.built.close(); } catch (Throwable ignored) {}
            try { r.alloc.close(); } catch (Throwable ignored) {}
            WORKER_RESULTS[w] = null;
        }
    }

    /**
     * Phase A: run the engine's animator to populate bone matrices,
     * return the extractor renderer for use in Phase B.
     */
    private static CubicMatrixRenderer extractMatricesFor(FastPathBatch.Submission s)
    {
        ModelFormRenderer renderer = s.renderer;
        if (renderer == null) return null;
        ModelFormRendererAccessor accessor = (ModelFormRendererAccessor) renderer;
        ModelInstance instance = s.instance;
        if (instance == null) return null;

        if (instance.model instanceof Model cubic)
        {
            // The animator must be ensured for this transition before it is fetched. A null
            // animator skips the submission.
            accessor.bbstools$ensureAnimator(s.transition);
            IAnimator animator = accessor.bbstools$getAnimator();
            if (animator == null) return null;

            // The order matters: reset, then apply the animator's actions, then apply the
            // accessor's pose, then capture. Capturing earlier would record a partial pose.
            instance.model.resetPose();
            animator.applyActions(s.entity, instance, s.transition);
            instance.model.applyPose(accessor.bbstools$getPose());

            PoseStack stack = new PoseStack();
            stack.mulPose(s.worldMatrix);
            // After the world matrix, the model is turned 180° about Y before its matrices are
            // captured.
            stack.mulPose(Axis.YP.rotation((float) Math.PI));

            CubicMatrixRenderer ex = new CubicMatrixRenderer(cubic);
            CubicRenderer.processRenderModel(ex, null, stack, cubic);
            return ex;
        }
        return null;
    }

    /**
     * Phase B: emit one instance's quads into the supplied builder.
     */
    private static void emitInstance(BufferBuilder builder,
                                      FastPathBatch.Submission s,
                                      SkinnedMeshIR ir,
                                      CubicMatrixRenderer ex)
    {
        // The form colour is copied so that multiplying by the submission colour leaves the form's
        // stored colour unchanged.
        Color formColor = s.form.color.get().copy();
        formColor.mul(s.color);
        Color instColor = new Color().set(s.instance.config.color.get().intValue());
        // The final colour is form colour × submission colour × instance config colour, taken per
        // channel.
        float fr = formColor.r * instColor.r;
        float fg = formColor.g * instColor.g;
        float fb = formColor.b * instColor.b;
        float fa = formColor.a * instColor.a;

        // Packed light holds U in the low 16 bits and V in the high 16 bits. For example,
        // 0x00F000F0 gives U=240 and V=240.
        final int lightU = s.light & 0xFFFF;
        final int lightV = (s.light >> 16) & 0xFFFF;
        final int overlay = s.overlay;
        final int boneSlots = ex.matrices.size();

        // We keep all temporaries local to this method so each call
        // is safe to invoke concurrently from different worker
        // threads.
        final Vector4f pTmp = new Vector4f();
        final Vector3f nTmp = new Vector3f();

        int quads = ir.quadCount;
        for (int q = 0; q < quads; q++)
        {
            // The IR stores 4 consecutive vertices per quad, and each quad is emitted as 6
            // vertices. 100 quads therefore add 600 vertices per instance.
            int base = q * 4;
            // Two triangles: (0,1,2) and (0,2,3).
            emitVert(builder, ir, ex, boneSlots, base + 0, fr, fg, fb, fa, overlay, lightU, lightV, pTmp, nTmp);
            emitVert(builder, ir, ex, boneSlots, base + 1, fr, fg, fb, fa, overlay, lightU, lightV, pTmp, nTmp);
            emitVert(builder, ir, ex, boneSlots, base + 2, fr, fg, fb, fa, overlay, lightU, lightV, pTmp, nTmp);
            emitVert(builder, ir, ex, boneSlots, base + 0, fr, fg, fb, fa, overlay, lightU, lightV, pTmp, nTmp);
            emitVert(builder, ir, ex, boneSlots, base + 2, fr, fg, fb, fa, overlay, lightU, lightV, pTmp, nTmp);
            emitVert(builder, ir, ex, boneSlots, base + 3, fr, fg, fb, fa, overlay, lightU, lightV, pTmp, nTmp);
        }
    }

    private static void emitVert(BufferBuilder builder,
                                  SkinnedMeshIR ir,
                                  CubicMatrixRenderer ex,
                                  int boneSlots,
                                  int vIdx,
                                  float cr, float cg, float cb, float ca,
                                  int overlay, int lightU, int lightV,
                                  Vector4f pTmp, Vector3f nTmp)
    {
        // Only the first of each vertex's 4 bone-index entries is read. An index outside the
        // extractor's matrix list falls back to bone 0 instead of throwing.
        int bi = ir.boneIndices[vIdx * 4];
        if (bi < 0 || bi >= boneSlots) bi = 0;
        Matrix4f bone = ex.matrices.get(bi);

        // Positions and normals have a stride of 3 floats per vertex; UVs have a stride of 2.
        int pi = vIdx * 3;
        pTmp.set(ir.positions[pi], ir.positions[pi + 1], ir.positions[pi + 2], 1f);
        bone.transform(pTmp);

        nTmp.set(ir.normals[pi], ir.normals[pi + 1], ir.normals[pi + 2]);
        // transformDirection ignores translation, and the result is not renormalised.
        bone.transformDirection(nTmp);

        int ui = vIdx * 2;
        builder.addVertex(pTmp.x, pTmp.y, pTmp.z)
                .setColor(cr, cg, cb, ca)
                .setUv(ir.uvs[ui], ir.uvs[ui + 1])
                .setOverlay(overlay)
                .setUv2(lightU, lightV)
                .setNormal(nTmp.x, nTmp.y, nTmp.z);
    }

    private static void ensureExtractorPool(int needed)
    {
        if (EXTRACTOR_POOL.length < needed)
        {
            // The pool grows to the larger of the needed size and twice the current length. For
            // example, length 5 needing 6 grows to 10, and length 0 needing 5 grows to 5.
            EXTRACTOR_POOL = new CubicMatrixRenderer[Math.max(needed, EXTRACTOR_POOL.length * 2)];
        }
    }

    private static void ensureWorkerResults(int needed)
    {
        if (WORKER_RESULTS.length < needed)
        {
            WORKER_RESULTS = new WorkerResult[Math.max(needed, WORKER_RESULTS.length * 2)];
        }
    }

    private static final class WorkerResult
    {
        final ByteBufferBuilder alloc;
        final MeshData built;
        final int writtenCount;

        WorkerResult(ByteBufferBuilder alloc, MeshData built, int writtenCount)
        {
            this.alloc = alloc;
            this.built = built;
            this.writtenCount = writtenCount;
        }
    }

    /** One-line summary of the tier-2e counters. */
    public static String snapshot()
    {
        long flushes = BBSPerfConfig.tier2eFlushes;
        // Phase times are averaged per flush, not per bucket. For example, 30,000,000 ns over 10
        // flushes shows as 3.00 ms.
        double avgPhaseAMs = flushes == 0 ? 0 : (BBSPerfConfig.tier2ePhaseANsAccum / (double) flushes) / 1_000_000.0;
        double avgPhaseBCMs = flushes == 0 ? 0 : (BBSPerfConfig.tier2ePhaseBCNsAccum / (double) flushes) / 1_000_000.0;
        double avgPhaseEMs = flushes == 0 ? 0 : (BBSPerfConfig.tier2ePhaseENsAccum / (double) flushes) / 1_000_000.0;
        // Integer division truncates the result, so an average under 1024 bytes per flush shows as
        // 0 KB.
        long avgMergedKB = flushes == 0 ? 0 : (BBSPerfConfig.tier2eMergedBytes / flushes) / 1024L;
        return String.format(
                "flushes=%d buckets=%d fallback=%d subs=%d mergedDraws=%d " +
                "phaseA=%.2fms phaseBC=%.2fms phaseE=%.2fms avgMergedKB=%d",
                flushes,
                BBSPerfConfig.tier2eBucketsProcessed,
                BBSPerfConfig.tier2eBucketsFallback,
                BBSPerfConfig.tier2eSubmissions,
                BBSPerfConfig.tier2eMergedDraws,
                avgPhaseAMs, avgPhaseBCMs, avgPhaseEMs,
                avgMergedKB);
    }

    /** Reset counters and one-shot log latches. */
    public static void resetCounters()
    {
        LOGGED_FIRST_FLUSH = false;
        LOGGED_FIRST_FAILURE = false;
        BBSPerfConfig.tier2eFlushes = 0L;
        BBSPerfConfig.tier2eBucketsProcessed = 0L;
        BBSPerfConfig.tier2eBucketsFallback = 0L;
        BBSPerfConfig.tier2eSubmissions = 0L;
        BBSPerfConfig.tier2eMergedDraws = 0L;
        BBSPerfConfig.tier2ePhaseANsAccum = 0L;
        BBSPerfConfig.tier2ePhaseBCNsAccum = 0L;
        BBSPerfConfig.tier2ePhaseENsAccum = 0L;
        BBSPerfConfig.tier2eMergedBytes = 0L;
        BBSPerfConfig.tier2eFailures = 0L;
    }
}
