/*
 * Draws each bucket of the pending submission batch as one merged mesh when the first submission's
 * instance yields a non-empty skinned mesh of a cubic Model. Other buckets go to
 * FastPathRenderer.renderOneFallback one submission at a time. drawBucket runs three phases that
 * share the static EXTRACTOR_POOL and WORKER_RESULTS arrays by submission and worker index. Phase
 * A poses each submission on the calling thread and stores its extractor. Phase BC has common-pool
 * workers turn their index range into vertices in their own allocators. Phase F copies the worker
 * meshes into MASTER_ALLOC for a single draw, while BBSPerfConfig counters collect totals that
 * snapshot averages and resetCounters zeroes.
 */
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
import java.util.HashMap;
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
 * Tier 2e v2 — parallel vertex build + merged draw.
 *
 * <p>Each bucket of submissions sharing a model is skinned on the calling thread
 * (phase A), its vertices are emitted in parallel chunks on the common
 * {@link ForkJoinPool} (phase BC), and the chunk results are copied into one
 * persistent master {@link ByteBufferBuilder} and drawn with a single call (phase F).
 * With tier-3 pools enabled, worker allocators are kept per thread and reused.
 */
public final class Tier2eMergedDrawV2 {

    private static final Logger LOG = LoggerFactory.getLogger("bbstools/fast-path/tier2e-v2");

    /**
     * One-shot flags: the first flush with a merged draw and the first failure are each logged
     * once, until resetCounters clears them.
     */
    private static volatile boolean LOGGED_FIRST_FLUSH = false;
    private static volatile boolean LOGGED_FIRST_FAILURE = false;

    // Persistent allocator that holds the merged vertex data of each bucket.
    private static ByteBufferBuilder MASTER_ALLOC = null;
    /**
     * Capacity MASTER_ALLOC was created with; stays 0 until the first merged draw and is what
     * snapshot reports as masterAllocCap.
     */
    private static int MASTER_ALLOC_INITIAL_CAP = 0;
    // Reused extractor pool, populated on the calling thread before the parallel dispatch.
    private static CubicMatrixRenderer[] EXTRACTOR_POOL = new CubicMatrixRenderer[0];
    /**
     * Slot w holds worker w's result or null; workers write distinct indices, and phase F reads
     * and then clears them.
     */
    private static WorkerResult[] WORKER_RESULTS = new WorkerResult[0];

    // Estimated bytes per vertex used to size the worker buffers.
    private static final int IRIS_EXT_BYTES_PER_VERT = 96;

    // Per-thread worker allocator, reused across flushes when tier-3 pools are enabled.
    private static final ThreadLocal<ByteBufferBuilder> ALLOC_TL = new ThreadLocal<>();

    // Per-thread extractor cache keyed by model id.
    private static final ThreadLocal<HashMap<String, CubicMatrixRenderer>> EXTRACTOR_TL =
            ThreadLocal.withInitial(HashMap::new);

    private Tier2eMergedDrawV2() {}

    /**
     * Drain the batch and emit merged draws.
     */
    public static void flushAll() {
        Map<String, List<FastPathBatch.Submission>> batch = FastPathBatch.snapshotBatch();
        // An empty snapshot returns before the flush counter is bumped, so snapshot's per-flush
        // averages only count flushes that had work.
        if (batch.isEmpty()) return;

        long flushStartNs = System.nanoTime();
        BBSPerfConfig.tier2eV2Flushes++;

        int bucketsProcessed = 0;
        int bucketsFallback = 0;
        int submissionsDrawn = 0;
        int mergedDraws = 0;
        int failures = 0;

        GameRenderer gr = Minecraft.getInstance().gameRenderer;

        for (Map.Entry<String, List<FastPathBatch.Submission>> entry : batch.entrySet()) {
            List<FastPathBatch.Submission> list = entry.getValue();
            if (list.isEmpty()) continue;

            FastPathBatch.Submission first = list.get(0);
            // Without an instance on the first entry the bucket is counted as fallback and the
            // loop moves on without rendering its submissions here.
            if (first.instance == null) { bucketsFallback++; continue; }
            // The mesh IR comes from the first submission only; drawBucket applies it to every
            // submission in the list.
            SkinnedMeshIR ir = SkinnedMeshCache.getOrBuild(first.instance);
            // A missing IR, an IR with no vertices or a model that is not a cubic Model sends the
            // bucket down the per-submission fallback path.
            if (ir == null || ir.vertCount == 0 || !(first.instance.model instanceof Model)) {
                for (FastPathBatch.Submission s : list) {
                    // Each fallback call that throws adds one failure, so one bucket can add
                    // several.
                    try { FastPathRenderer.renderOneFallback(s); } catch (Throwable t) { failures++; }
                }
                bucketsFallback++;
                continue;
            }

            try {
                // written is the number of submissions drawn in the merged mesh; 0 means nothing
                // merged, and any unposed submissions were already sent to the fallback inside
                // drawBucket.
                int written = drawBucket(list, ir);
                if (written > 0) {
                    bucketsProcessed++;
                    submissionsDrawn += written;
                    mergedDraws++;
                } else {
                    bucketsFallback++;
                }
            } catch (Throwable t) {
                failures++;
                bucketsFallback++;
                if (!LOGGED_FIRST_FAILURE) {
                    LOGGED_FIRST_FAILURE = true;
                    LOG.warn("[tier2e-v2] drawBucket threw for model={} — falling back. cause={}",
                            first.instance.id, t.toString(), t);
                }
                for (FastPathBatch.Submission s : list) {
                    try { FastPathRenderer.renderOneFallback(s); } catch (Throwable ignored) {}
                }
            }
        }

        BBSPerfConfig.tier2eV2BucketsProcessed += bucketsProcessed;
        BBSPerfConfig.tier2eV2BucketsFallback += bucketsFallback;
        BBSPerfConfig.tier2eV2Submissions += submissionsDrawn;
        BBSPerfConfig.tier2eV2MergedDraws += mergedDraws;
        BBSPerfConfig.tier2eV2Failures += failures;

        // bucketsProcessed > 0 holds the first-flush log back until a flush actually made a merged
        // draw; elapsedNs then covers the whole flush, fallback buckets included.
        if (!LOGGED_FIRST_FLUSH && bucketsProcessed > 0) {
            LOGGED_FIRST_FLUSH = true;
            long elapsedNs = System.nanoTime() - flushStartNs;
            int workers = ForkJoinPool.commonPool().getParallelism();
            LOG.info("[tier2e-v2] FIRST persistent-allocator flush — buckets={} subs={} "
                            + "mergedDraws={} workers={} masterAllocInitial={} ns={}",
                    bucketsProcessed, submissionsDrawn, mergedDraws, workers,
                    MASTER_ALLOC_INITIAL_CAP, elapsedNs);
        }
    }

    /**
     * @return number of submissions written into the merged buffer (0 = fall back).
     */
    private static int drawBucket(List<FastPathBatch.Submission> list, SkinnedMeshIR ir) {
        int n = list.size();

        // ── Phase A: sequential extractor pre-pass on the calling thread.
        ensureExtractorPool(n);
        // Phase A must finish before the dispatch because workers read EXTRACTOR_POOL[i] for their
        // index range; a null slot marks a submission that could not be posed.
        long phaseANs = System.nanoTime();
        for (int i = 0; i < n; i++) {
            // The slot index i is also part of the extractor cache key in extractMatricesFor.
            EXTRACTOR_POOL[i] = extractMatricesFor(list.get(i), i);
        }
        BBSPerfConfig.tier2eV2PhaseANsAccum += (System.nanoTime() - phaseANs);

        // ── Phase BC: parallel vertex emit, one chunk of submissions per worker.
        long phaseBCNs = System.nanoTime();
        ForkJoinPool pool = ForkJoinPool.commonPool();
        int poolSize = pool.getParallelism();
        // Keeps nWorkers at least 1 so the ceiling division below never divides by zero; n is at
        // least 1 because empty lists are skipped in flushAll.
        if (poolSize < 1) poolSize = 1;
        int nWorkers = Math.min(n, poolSize);
        // Ceiling division: 10 submissions on 4 workers give chunkSize 3 and ranges [0,3), [3,6),
        // [6,9), [9,10).
        int chunkSize = (n + nWorkers - 1) / nWorkers;
        ensureWorkerResults(nWorkers);
        // Stale results are cleared so phase F sees only this bucket's workers.
        for (int w = 0; w < nWorkers; w++) WORKER_RESULTS[w] = null;

        // Lambda captures
        final int fChunkSize = chunkSize;
        final int fN = n;
        final List<FastPathBatch.Submission> fList = list;
        final SkinnedMeshIR fIR = ir;
        // Estimate per submission is twice vertCount times 96 bytes; vertCount 1000 gives 192000
        // bytes.
        final int fEstimatedBytesPerInstance = ir.vertCount * IRIS_EXT_BYTES_PER_VERT * 2;

        try {
            IntStream.range(0, nWorkers).parallel().forEach(workerIndex -> {
                int start = workerIndex * fChunkSize;
                int end = Math.min(start + fChunkSize, fN);
                // Ceiling chunks can leave trailing workers empty: 5 submissions on 4 workers give
                // chunkSize 2, and worker 3 starts at 6 and returns with its slot null.
                if (start >= fN) return;

                int subsInChunk = end - start;
                // Initial capacity covers the chunk's estimate plus 4096 bytes; a chunk of 3
                // submissions at 192000 bytes each asks for 580096.
                int initialCapacity = fEstimatedBytesPerInstance * subsInChunk + 4096;

                // Pooled allocators stay with their thread and are never closed here.
                boolean pooledAlloc = false;
                ByteBufferBuilder alloc;
                // A thread's pooled allocator is reused even when smaller than initialCapacity,
                // relying on ByteBufferBuilder to grow.
                if (BBSPerfConfig.ENABLE_TIER3_POOLS) {
                    ByteBufferBuilder pooled = ALLOC_TL.get();
                    if (pooled == null) {
                        pooled = new ByteBufferBuilder(initialCapacity);
                        ALLOC_TL.set(pooled);
                        // The reuse counters are shared between worker threads, so their
                        // increments take the class lock.
                        synchronized (Tier2eMergedDrawV2.class) { BBSPerfConfig.tier3AllocFreshAllocs++; }
                    } else {
                        synchronized (Tier2eMergedDrawV2.class) { BBSPerfConfig.tier3AllocReuses++; }
                    }
                    alloc = pooled;
                    pooledAlloc = true;
                } else {
                    alloc = new ByteBufferBuilder(initialCapacity);
                }

                BufferBuilder builder;
                try {
                    builder = new BufferBuilder(alloc, PrimitiveTopology.TRIANGLES,
                            DefaultVertexFormat.ENTITY);
                } catch (Throwable t) {
                    // A pooled allocator belongs to the thread's ThreadLocal and stays open for
                    // later flushes; only a per-call allocator is closed.
                    if (!pooledAlloc) {
                        try { alloc.close(); } catch (Throwable ignored) {}
                    }
                    if (!LOGGED_FIRST_FAILURE) {
                        LOGGED_FIRST_FAILURE = true;
                        LOG.warn("[tier2e-v2] BufferBuilder construct threw — cause={}", t.toString(), t);
                    }
                    // Phase F skips a null slot, so this chunk adds nothing to the merged mesh.
                    return; // leave WORKER_RESULTS[workerIndex] null
                }

                int written = 0;
                try {
                    for (int i = start; i < end; i++) {
                        CubicMatrixRenderer ex = EXTRACTOR_POOL[i];
                        // A null extractor means phase A could not pose this submission; it is
                        // skipped here and handed to fallbackUnextracted in phase F.
                        if (ex == null) continue;
                        emitInstance(builder, fList.get(i), fIR, ex);
                        // written counts only submissions whose emitInstance finished, so a throw
                        // leaves the count at the submissions fully emitted before it.
                        written++;
                    }
                } catch (Throwable t) {
                    if (!LOGGED_FIRST_FAILURE) {
                        LOGGED_FIRST_FAILURE = true;
                        LOG.warn("[tier2e-v2] worker emit threw — cause={}", t.toString(), t);
                    }
                    // Continue — keep what has been emitted so far.
                }

                // An empty chunk's builder is still built and the result closed, with a throw from
                // buildOrThrow ignored, before the allocator is released or kept.
                if (written == 0) {
                    try {
                        MeshData empty = builder.buildOrThrow();
                        empty.close();
                    } catch (Throwable ignored) {}
                    if (!pooledAlloc) {
                        try { alloc.close(); } catch (Throwable ignored) {}
                    }
                    return;
                }

                MeshData built;
                try {
                    built = builder.buildOrThrow();
                } catch (Throwable t) {
                    if (!pooledAlloc) {
                        try { alloc.close(); } catch (Throwable ignored) {}
                    }
                    return;
                }

                // Each worker writes only its own index, so no two workers share a slot.
                WORKER_RESULTS[workerIndex] = new WorkerResult(alloc, built, written, pooledAlloc);
            });
        } catch (Throwable mainPoolThrow) {
            // If the dispatch itself throws, finished meshes are released and slots cleared before
            // rethrowing; flushAll then sends the whole bucket to the fallback.
            cleanupWorkers(nWorkers);
            for (int i = 0; i < n; i++) EXTRACTOR_POOL[i] = null;
            throw mainPoolThrow;
        }
        BBSPerfConfig.tier2eV2PhaseBCNsAccum += (System.nanoTime() - phaseBCNs);

        // ── Phase F: single-threaded merge + draw into the persistent MASTER_ALLOC.
        long phaseFNs = System.nanoTime();
        // First pass sums bytes, vertex and index counts of the non-empty worker meshes so one
        // region can be reserved; chunks of 3 and 2 submissions at 600 vertices each give
        // totalVerts 3000.
        int totalBytes = 0;
        int totalVerts = 0;
        int totalIndices = 0;
        int totalWritten = 0;
        MeshData.DrawState refParams = null;
        for (int w = 0; w < nWorkers; w++) {
            WorkerResult r = WORKER_RESULTS[w];
            if (r == null) continue;
            ByteBuffer buf = r.built.vertexBuffer();
            int remaining = buf.remaining();
            if (remaining <= 0) continue;
            MeshData.DrawState params = r.built.drawState();
            totalBytes += remaining;
            totalVerts += params.vertexCount();
            totalIndices += params.indexCount();
            totalWritten += r.writtenCount;
            // The first non-empty worker's draw state supplies format, topology and index type for
            // the merged mesh; every worker builds with ENTITY format and TRIANGLES topology.
            if (refParams == null) refParams = params;
        }

        // No worker produced vertices: nothing is drawn, only submissions without an extractor get
        // the fallback, and 0 is returned.
        if (totalBytes == 0 || refParams == null) {
            cleanupWorkers(nWorkers);
            fallbackUnextracted(list, n);
            for (int i = 0; i < n; i++) EXTRACTOR_POOL[i] = null;
            BBSPerfConfig.tier2eV2PhaseFNsAccum += (System.nanoTime() - phaseFNs);
            return 0;
        }

        // Created once; ByteBufferBuilder grows on its own when a bucket needs more.
        if (MASTER_ALLOC == null) {
            // Sized at twice the first merged bucket with a floor of 1 << 20 bytes; a first bucket
            // of 800000 bytes gives 1600000.
            int initial = Math.max(totalBytes * 2, 1 << 20);
            MASTER_ALLOC = new ByteBufferBuilder(initial);
            MASTER_ALLOC_INITIAL_CAP = initial;
        }

        MeshData masterBuilt = null;
        boolean drewOk = false;
        try {
            // reserve gives the native address of totalBytes fresh bytes, and the ByteBuffer view
            // over them is filled worker by worker in index order.
            long masterPtr = MASTER_ALLOC.reserve(totalBytes);
            ByteBuffer master = MemoryUtil.memByteBuffer(masterPtr, totalBytes);
            master.clear();
            for (int w = 0; w < nWorkers; w++) {
                WorkerResult r = WORKER_RESULTS[w];
                if (r == null) continue;
                ByteBuffer src = r.built.vertexBuffer();
                if (src.remaining() > 0) {
                    // put advances src, so its position and limit are restored afterwards to leave
                    // the worker's mesh buffer as it was when it is closed in cleanupWorkers.
                    int srcPos = src.position();
                    int srcLim = src.limit();
                    master.put(src);
                    src.position(srcPos).limit(srcLim);
                }
            }
            master.flip();

            // The reserved bytes become the merged vertex data, paired with a draw state whose
            // vertex and index counts are the first-pass sums.
            ByteBufferBuilder.Result buildResult = MASTER_ALLOC.build();
            MeshData.DrawState mergedParams = new MeshData.DrawState(
                    refParams.format(), totalVerts, totalIndices,
                    refParams.primitiveTopology(), refParams.indexType());
            masterBuilt = new MeshData(buildResult, mergedParams);

            // One texture serves the whole bucket: the first submission's form texture, else its
            // instance texture; a bind failure is ignored so the draw still happens.
            Link texture = list.get(0).form.texture.get();
            if (texture == null) texture = list.get(0).instance.getTexture();
            if (texture != null) {
                try { BBSModClient.getTextures().bindTexture(texture); } catch (Throwable ignored) {}
            }

            // Draws the merged mesh with the translucent culling entity pipeline and a copy of the
            // current model-view matrix.
            SofortZeichner.zeichnen(
                    RenderPipelines.ENTITY_TRANSLUCENT_CULL,
                    masterBuilt,
                    RenderSystem.getModelViewMatrixCopy(),
                    null, null, null
            );
            // Handed over to the draw call; not closed here.
            masterBuilt = null;
            drewOk = true;
            // Merged bytes are added only after the draw call returns.
            BBSPerfConfig.tier2eV2MergedBytes += totalBytes;
        } catch (Throwable t) {
            if (!LOGGED_FIRST_FAILURE) {
                LOGGED_FIRST_FAILURE = true;
                LOG.warn("[tier2e-v2] merge/draw threw — cause={}", t.toString(), t);
            }
            // Nothing was drawn, so the finally block sends every submission to the fallback renderer.
            for (int i = 0; i < n; i++) EXTRACTOR_POOL[i] = null;
        } finally {
            // Only a mesh that never reached the draw call is closed here.
            if (masterBuilt != null) {
                try { masterBuilt.close(); } catch (Throwable ignored) {}
            }
            // Runs after success and failure alike: worker meshes closed, per-call allocators
            // freed, unposed submissions sent to the fallback, slots cleared for the next bucket.
            cleanupWorkers(nWorkers);
            fallbackUnextracted(list, n);
            for (int i = 0; i < n; i++) EXTRACTOR_POOL[i] = null;
        }
        BBSPerfConfig.tier2eV2PhaseFNsAccum += (System.nanoTime() - phaseFNs);
        // Merge and draw failures are caught above, drawn by the fallback renderer and come back
        // as 0. A throw reaching the caller therefore comes only from phase A or from the parallel
        // dispatch.
        return drewOk ? totalWritten : 0;
    }

    /** Sends each submission of the bucket that got no extractor to the fallback renderer. */
    private static void fallbackUnextracted(List<FastPathBatch.Submission> list, int n) {
        // Reads this bucket's EXTRACTOR_POOL slots, so callers run it before clearing them.
        for (int i = 0; i < n; i++) {
            if (EXTRACTOR_POOL[i] == null) {
                try { FastPathRenderer.renderOneFallback(list.get(i)); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Close every non-null WorkerResult's mesh, and its allocator unless it is pooled.
     */
    private static void cleanupWorkers(int nWorkers) {
        for (int w = 0; w < nWorkers; w++) {
            WorkerResult r = WORKER_RESULTS[w];
            if (r != null) {
                try { r.built.close(); } catch (Throwable ignored) {}
                // Pooled allocators stay with their thread's ThreadLocal for reuse.
                if (!r.pooledAlloc) {
                    try { r.alloc.close(); } catch (Throwable ignored) {}
                }
                WORKER_RESULTS[w] = null;
            }
        }
    }

    /** Phase A — pose one submission's model and collect its bone matrices. */
    private static CubicMatrixRenderer extractMatricesFor(FastPathBatch.Submission s, int slot) {
        ModelFormRenderer renderer = s.renderer;
        // Each null return marks the submission for the fallback renderer.
        if (renderer == null) return null;
        ModelFormRendererAccessor accessor = (ModelFormRendererAccessor) renderer;
        ModelInstance instance = s.instance;
        if (instance == null) return null;

        if (!(instance.model instanceof Model cubic)) return null;

        // ensureAnimator must run before getAnimator; a null animator leaves the submission to the
        // fallback.
        accessor.bbstools$ensureAnimator(s.transition);
        IAnimator animator = accessor.bbstools$getAnimator();
        if (animator == null) return null;

        // The model is reset, animated and posed in place, so its matrices must be captured below
        // before the loop poses the next submission; this is why phase A runs sequentially.
        instance.model.resetPose();
        animator.applyActions(s.entity, instance, s.transition);
        instance.model.applyPose(accessor.bbstools$getPose());

        // Root transform for processRenderModel: the submission's world matrix followed by a half
        // turn about +Y.
        PoseStack stack = new PoseStack();
        stack.mulPose(s.worldMatrix);
        stack.mulPose(Axis.YP.rotation((float) Math.PI));

        CubicMatrixRenderer ex;
        if (com.norraria.bbstools.perf.BBSPerfConfig.ENABLE_TIER3_POOLS) {
            // Reuse extractors per model id on this thread.
            String modelId = instance.id;
            HashMap<String, CubicMatrixRenderer> map = EXTRACTOR_TL.get();
            // With pools enabled, one extractor per model id and bucket slot is reused on each
            // thread. A null id gets a fresh extractor every time and is never cached.
            String key = modelId + '\0' + slot;
            // The '\0' separator keeps id and slot apart: id "a1" with slot 2 and id "a" with slot
            // 12 give different keys.
            ex = (modelId == null) ? null : map.get(key);
            if (ex == null) {
                ex = new CubicMatrixRenderer(cubic);
                if (modelId != null) map.put(key, ex);
                com.norraria.bbstools.perf.BBSPerfConfig.tier3ExtractorFresh++;
            } else {
                com.norraria.bbstools.perf.BBSPerfConfig.tier3ExtractorReuses++;
            }
        } else {
            ex = new CubicMatrixRenderer(cubic);
        }
        // Runs right after posing, so the extractor reflects this submission's pose and not a
        // later one.
        CubicRenderer.processRenderModel(ex, null, stack, cubic);
        return ex;
    }

    /** Phase C — emit one instance's quads. Runs on a worker thread; reads extractor + mesh IR; writes into builder. */
    private static void emitInstance(BufferBuilder builder, FastPathBatch.Submission s,
                                     SkinnedMeshIR ir, CubicMatrixRenderer ex) {
        // Final colour is form colour times submission colour times instance colour per channel;
        // red 1.0, 0.5 and 0.8 give fr 0.4. The copy keeps the form's own colour unchanged by mul.
        Color formColor = s.form.color.get().copy();
        formColor.mul(s.color);
        Color instColor = new Color().set(s.instance.config.color.get());
        float fr = formColor.r * instColor.r;
        float fg = formColor.g * instColor.g;
        float fb = formColor.b * instColor.b;
        float fa = formColor.a * instColor.a;
        // Light is split into its low and high 16 bits; 0x00F000F0 gives lightU 240 and lightV
        // 240.
        int lightU = s.light & 0xFFFF;
        int lightV = (s.light >> 16) & 0xFFFF;
        int overlay = s.overlay;
        // Upper bound for the bone indices read in emitVert.
        int boneSlots = ex.matrices.size();

        // Per-call scratch (can't share across threads).
        Vector4f pTmp = new Vector4f();
        Vector3f nTmp = new Vector3f();

        int quads = ir.quadCount;
        for (int q = 0; q < quads; q++) {
            // Each IR quad is four consecutive vertices, emitted as triangles (0,1,2) and (0,2,3)
            // to match the TRIANGLES topology, so each quad writes six vertices.
            int base = q * 4;
            emitVert(builder, ir, ex, boneSlots, base + 0, fr, fg, fb, fa, overlay, lightU, lightV, pTmp, nTmp);
            emitVert(builder, ir, ex, boneSlots, base + 1, fr, fg, fb, fa, overlay, lightU, lightV, pTmp, nTmp);
            emitVert(builder, ir, ex, boneSlots, base + 2, fr, fg, fb, fa, overlay, lightU, lightV, pTmp, nTmp);
            emitVert(builder, ir, ex, boneSlots, base + 0, fr, fg, fb, fa, overlay, lightU, lightV, pTmp, nTmp);
            emitVert(builder, ir, ex, boneSlots, base + 2, fr, fg, fb, fa, overlay, lightU, lightV, pTmp, nTmp);
            emitVert(builder, ir, ex, boneSlots, base + 3, fr, fg, fb, fa, overlay, lightU, lightV, pTmp, nTmp);
        }
    }

    private static void emitVert(BufferBuilder builder, SkinnedMeshIR ir, CubicMatrixRenderer ex,
                                 int boneSlots, int vIdx,
                                 float cr, float cg, float cb, float ca,
                                 int overlay, int lightU, int lightV,
                                 Vector4f pTmp, Vector3f nTmp) {
        // Only the first of the four bone index slots per vertex is read, so each vertex follows
        // one bone; an index outside the matrices, such as -1 or boneSlots, falls back to bone 0.
        int bi = ir.boneIndices[vIdx * 4];
        if (bi < 0 || bi >= boneSlots) bi = 0;
        Matrix4f bone = ex.matrices.get(bi);

        // Positions and normals hold three floats per vertex and share the offset vIdx*3; UVs hold
        // two and use vIdx*2.
        int pi = vIdx * 3;
        pTmp.set(ir.positions[pi], ir.positions[pi + 1], ir.positions[pi + 2], 1.0f);
        // w = 1 lets the bone translation move positions; normals use transformDirection, which
        // leaves translation out.
        bone.transform(pTmp);

        nTmp.set(ir.normals[pi], ir.normals[pi + 1], ir.normals[pi + 2]);
        bone.transformDirection(nTmp);

        int ui = vIdx * 2;
        // Attribute calls follow the ENTITY vertex format order: position, colour, uv, overlay,
        // light, normal.
        builder.addVertex(pTmp.x, pTmp.y, pTmp.z)
                .setColor(cr, cg, cb, ca)
                .setUv(ir.uvs[ui], ir.uvs[ui + 1])
                .setOverlay(overlay)
                .setUv2(lightU, lightV)
                .setNormal(nTmp.x, nTmp.y, nTmp.z);
    }

    private static void ensureExtractorPool(int needed) {
        if (EXTRACTOR_POOL.length < needed) {
            // Grows to at least double and never shrinks; length 8 with 9 needed gives 16.
            EXTRACTOR_POOL = new CubicMatrixRenderer[Math.max(needed, EXTRACTOR_POOL.length * 2)];
        }
    }

    private static void ensureWorkerResults(int needed) {
        if (WORKER_RESULTS.length < needed) {
            // Same doubling growth as the extractor pool, sized by worker count.
            WORKER_RESULTS = new WorkerResult[Math.max(needed, WORKER_RESULTS.length * 2)];
        }
    }

    /**
     * One worker's built mesh, its allocator and whether that allocator is pooled.
     */
    private static final class WorkerResult {
        final ByteBufferBuilder alloc;
        final MeshData built;
        /**
         * Submissions held in this mesh; summed into drawBucket's return value.
         */
        final int writtenCount;
        /**
         * Tells cleanup to leave open an allocator owned by a thread's ThreadLocal.
         */
        final boolean pooledAlloc;
        WorkerResult(ByteBufferBuilder alloc, MeshData built, int writtenCount, boolean pooledAlloc) {
            this.alloc = alloc;
            this.built = built;
            this.writtenCount = writtenCount;
            this.pooledAlloc = pooledAlloc;
        }
    }

    /**
     * masterAllocCap reports the capacity MASTER_ALLOC was created with, not the size it may have
     * grown to.
     */
    public static String snapshot() {
        long flushes = BBSPerfConfig.tier2eV2Flushes;
        // Averages are per flush, not per bucket, and a zero flush count gives 0 instead of
        // dividing by zero; 30000000 ns over 10 flushes gives 3.00 ms.
        double avgPhaseAMs = flushes == 0 ? 0 : (BBSPerfConfig.tier2eV2PhaseANsAccum / (double) flushes / 1_000_000.0);
        double avgPhaseBCMs = flushes == 0 ? 0 : (BBSPerfConfig.tier2eV2PhaseBCNsAccum / (double) flushes / 1_000_000.0);
        double avgPhaseFMs = flushes == 0 ? 0 : (BBSPerfConfig.tier2eV2PhaseFNsAccum / (double) flushes / 1_000_000.0);
        // Integer division truncates the average to whole kilobytes.
        long avgMergedKB = flushes == 0 ? 0 : (BBSPerfConfig.tier2eV2MergedBytes / flushes / 1024L);
        return String.format(
                "flushes=%d buckets=%d fallback=%d subs=%d mergedDraws=%d phaseA=%.2fms phaseBC=%.2fms phaseF=%.2fms avgMergedKB=%d masterAllocCap=%d",
                flushes,
                BBSPerfConfig.tier2eV2BucketsProcessed, BBSPerfConfig.tier2eV2BucketsFallback,
                BBSPerfConfig.tier2eV2Submissions, BBSPerfConfig.tier2eV2MergedDraws,
                avgPhaseAMs, avgPhaseBCMs, avgPhaseFMs, avgMergedKB, MASTER_ALLOC_INITIAL_CAP);
    }

    /**
     * Reset the log flags and all tier 2e v2 counters.
     */
    public static void resetCounters() {
        // Clearing the flags lets the first-flush and first-failure messages be logged again;
        // MASTER_ALLOC and its recorded capacity are kept.
        LOGGED_FIRST_FLUSH = false;
        LOGGED_FIRST_FAILURE = false;
        BBSPerfConfig.tier2eV2Flushes = 0L;
        BBSPerfConfig.tier2eV2BucketsProcessed = 0L;
        BBSPerfConfig.tier2eV2BucketsFallback = 0L;
        BBSPerfConfig.tier2eV2Submissions = 0L;
        BBSPerfConfig.tier2eV2MergedDraws = 0L;
        BBSPerfConfig.tier2eV2PhaseANsAccum = 0L;
        BBSPerfConfig.tier2eV2PhaseBCNsAccum = 0L;
        BBSPerfConfig.tier2eV2PhaseFNsAccum = 0L;
        BBSPerfConfig.tier2eV2MergedBytes = 0L;
        BBSPerfConfig.tier2eV2Failures = 0L;
    }
}
