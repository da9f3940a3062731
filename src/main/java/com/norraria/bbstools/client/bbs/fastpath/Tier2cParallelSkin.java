/*
 * Batches posed, skinned model draws. flushAll takes the current submission snapshot and handles
 * each keyed bucket in turn. For buckets whose mesh IR has vertices and whose model is a Model,
 * drawBucket runs three timed phases: Phase A poses each instance on the calling thread and
 * collects bone matrices, Phase B skins every instance in parallel into shared float pools, and
 * Phase C writes all instances into one buffer and issues one draw. Other buckets, and buckets
 * that throw, go through FastPathRenderer.renderOneFallback one submission at a time. Totals go to
 * BBSPerfConfig counters, which snapshot reports and resetCounters clears.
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
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Tier2cParallelSkin {

    private static final Logger LOG = LoggerFactory.getLogger("bbstools/fast-path/tier2c");

    /**
     * One-shot log guards: each turns true the first time its message is logged and stays true
     * until resetCounters, so a failure repeating every frame is logged once. The failure sites in
     * flushAll and in drawBucket's draw call share LOGGED_FIRST_FAILURE.
     */
    private static volatile boolean LOGGED_FIRST_FLUSH = false;
    private static volatile boolean LOGGED_FIRST_FAILURE = false;

    /** Reused scratch buffers, grown on demand. */
    private static float[] POOL_POS = new float[0];
    private static float[] POOL_NRM = new float[0];
    /**
     * Floats per instance in POOL_POS and POOL_NRM (vertex count times 3), set by ensurePool;
     * instance i's data starts at i times this value.
     */
    private static int POOL_INSTANCE_STRIDE = 0;
    /**
     * Slot i holds the matrices for submission i of the bucket being drawn, or null when that
     * submission is skipped; slots are nulled again before drawBucket returns.
     */
    private static CubicMatrixRenderer[] EXTRACTOR_POOL = new CubicMatrixRenderer[0];

    private Tier2cParallelSkin() {}

    /**
     * Tallies are kept locally and added to the BBSPerfConfig counters once, after every bucket is
     * handled.
     */
    public static void flushAll() {
        Map<String, List<FastPathBatch.Submission>> batch = FastPathBatch.snapshotBatch();
        if (batch.isEmpty()) return;
        long flushStartNs = System.nanoTime();
        BBSPerfConfig.tier2cFlushes++;

        int bucketsProcessed = 0;
        int bucketsFallback = 0;
        int submissionsDrawn = 0;
        int failures = 0;

        GameRenderer gr =
                Minecraft.getInstance().gameRenderer;

        for (Map.Entry<String, List<FastPathBatch.Submission>> entry : batch.entrySet()) {
            List<FastPathBatch.Submission> list = entry.getValue();
            if (list.isEmpty()) continue;

            // The first submission stands for the whole bucket: it decides the IR and the model
            // check, and drawBucket skins every submission with that one IR, so submissions
            // sharing a key must share the vertex layout. A null instance gets only a fallback
            // tally, no draw.
            FastPathBatch.Submission first = list.get(0);
            if (first.instance == null) {
                bucketsFallback++;
                continue;
            }

            // A missing IR or one with zero vertices has nothing to skin, so each submission is
            // drawn per instance; a throw from one counts as a failure and the loop continues.
            SkinnedMeshIR ir = SkinnedMeshCache.getOrBuild(first.instance);
            if (ir == null || ir.vertCount == 0) {
                for (FastPathBatch.Submission s : list) {
                    try { FastPathRenderer.renderOneFallback(s); }
                    catch (Throwable ignored) { failures++; }
                }
                bucketsFallback++;
                continue;
            }

            // Only Model instances carry bone groups that can be matrix-extracted;
            // everything else goes through the per-instance renderer.
            if (!(first.instance.model instanceof Model)) {
                for (FastPathBatch.Submission s : list) {
                    try { FastPathRenderer.renderOneFallback(s); }
                    catch (Throwable ignored) { failures++; }
                }
                bucketsFallback++;
                continue;
            }

            try {
                // A return of 0 means no submission got matrices or the draw threw; the bucket
                // counts as fallback with no per-instance render here.
                int processed = drawBucket(list, ir);
                if (processed > 0) {
                    bucketsProcessed++;
                    submissionsDrawn += processed;
                } else {
                    bucketsFallback++;
                }
            } catch (Throwable t) {
                failures++;
                bucketsFallback++;
                // The warning appears only for the first failure since the last reset; every
                // submission of the bucket is then drawn by the per-instance renderer.
                if (!LOGGED_FIRST_FAILURE) {
                    LOGGED_FIRST_FAILURE = true;
                    LOG.warn("[tier2c] drawBucket threw for model={} — falling back to per-instance. cause={}",
                        first.instance.id, t.toString(), t);
                }
                for (FastPathBatch.Submission s : list) {
                    try { FastPathRenderer.renderOneFallback(s); }
                    catch (Throwable ignored2) { failures++; }
                }
            }
        }

        BBSPerfConfig.tier2cBucketsProcessed += bucketsProcessed;
        BBSPerfConfig.tier2cBucketsFallback += bucketsFallback;
        BBSPerfConfig.tier2cSubmissions += submissionsDrawn;
        BBSPerfConfig.tier2cFailures += failures;

        // Logged on the first flush that draws at least one bucket here; pool size is both float
        // arrays at 4 bytes each, so 2 × 262,144 floats report as 2 MB.
        if (!LOGGED_FIRST_FLUSH && bucketsProcessed > 0) {
            LOGGED_FIRST_FLUSH = true;
            long elapsedNs = System.nanoTime() - flushStartNs;
            LOG.info("[tier2c] FIRST parallel-skin flush — buckets={} fallback={} subs={} pool={}MB ns={}",
                bucketsProcessed, bucketsFallback, submissionsDrawn,
                (POOL_POS.length * 4L + POOL_NRM.length * 4L) / (1024 * 1024),
                elapsedNs);
        }
    }

    /**
     * Returns how many submissions went into the single draw, or 0. The phases must run in order:
     * Phase B reads the EXTRACTOR_POOL slots Phase A fills, and Phase C reads the positions and
     * normals Phase B writes.
     */
    private static int drawBucket(List<FastPathBatch.Submission> list, SkinnedMeshIR ir) {
        int n = list.size();
        int verts = ir.vertCount;
        // Must run before the pools or POOL_INSTANCE_STRIDE are read, since it may replace the
        // arrays and always resets the stride to this mesh.
        ensurePool(n, verts);
        int instanceStride = POOL_INSTANCE_STRIDE;

        // -- Phase A: extract bone matrices for every submission, main thread. --
        long phaseANs = System.nanoTime();
        for (int i = 0; i < n; i++) {
            FastPathBatch.Submission s = list.get(i);
            CubicMatrixRenderer ex = extractMatricesFor(s, i);
            EXTRACTOR_POOL[i] = ex;   // null when extraction isn't possible → submission skipped
        }
        BBSPerfConfig.tier2cPhaseANsAccum += (System.nanoTime() - phaseANs);

        // -- Phase B: parallel skinning, one task per instance. --
        long phaseBNs = System.nanoTime();
        final int totalSlots = n;
        final int vertsLocal = verts;
        final SkinnedMeshIR irLocal = ir;
        final int strideLocal = instanceStride;
        try {
            // Each task writes only its own range, verts × 3 floats from idx × stride in both
            // arrays, so no two tasks touch the same element.
            IntStream.range(0, totalSlots).parallel().forEach(idx -> {
                CubicMatrixRenderer extractor = EXTRACTOR_POOL[idx];
                if (extractor == null) return;
                skinInstance(irLocal, extractor, POOL_POS, POOL_NRM, idx * strideLocal, vertsLocal);
            });
            BBSPerfConfig.tier2cParallelTasks += totalSlots;
        } catch (Throwable t) {
            // If the parallel pass throws, redo the skinning single-threaded so the bucket still draws.
            for (int i = 0; i < totalSlots; i++) {
                CubicMatrixRenderer ex = EXTRACTOR_POOL[i];
                if (ex != null) skinInstance(irLocal, ex, POOL_POS, POOL_NRM, i * strideLocal, vertsLocal);
            }
        }
        BBSPerfConfig.tier2cPhaseBNsAccum += (System.nanoTime() - phaseBNs);

        // -- Phase C: emit vertices into one BufferBuilder and submit a single draw for the bucket. --
        long phaseCNs = System.nanoTime();

        // Bind the bucket's texture before drawing.
        Link texture =
            list.get(0).form.texture.get();
        // The form's texture wins and the instance texture is used only when the form has none; a
        // bind failure is ignored and the draw still happens.
        if (texture == null) texture = list.get(0).instance.getTexture();
        if (texture != null) {
            try { BBSModClient.getTextures().bindTexture(texture); }
            catch (Throwable ignored) {}
        }

        ByteBufferBuilder eckenSpeicher =
            new ByteBufferBuilder(4096);
        BufferBuilder builder =
            SofortZeichner.beginnen(
                eckenSpeicher,
                PrimitiveTopology.TRIANGLES,
                DefaultVertexFormat.ENTITY);

        int written = 0;
        for (int i = 0; i < n; i++) {
            CubicMatrixRenderer ex = EXTRACTOR_POOL[i];
            if (ex == null) continue;   // this submission fell out of the bucket (Phase A)
            FastPathBatch.Submission s = list.get(i);
            emitInstance(builder, s, ir, POOL_POS, POOL_NRM, i * instanceStride);
            written++;
        }

        // All surviving instances go out in one draw using a copy of the current model-view
        // matrix; on a throw, written becomes 0 so flushAll counts the bucket as fallback.
        if (written > 0) {
            try {
                SofortZeichner.zeichnen(
                    RenderPipelines.ENTITY_TRANSLUCENT_CULL,
                    builder.buildOrThrow(),
                    RenderSystem.getModelViewMatrixCopy(),
                    null,
                    null,
                    null);
            } catch (Throwable t) {
                if (!LOGGED_FIRST_FAILURE) {
                    LOGGED_FIRST_FAILURE = true;
                    LOG.warn("[tier2c] drawWithGlobalProgram threw — cause={}", t.toString(), t);
                }
                written = 0;   // report the bucket as not drawn
            }
        } else {
            // No instances survived → discard the empty BufferBuilder.
            try { builder.buildOrThrow(); } catch (Throwable ignored) {}
        }
        eckenSpeicher.close();
        BBSPerfConfig.tier2cPhaseCNsAccum += (System.nanoTime() - phaseCNs);

        // Free extractor refs so the pool doesn't pin old CubicMatrixRenderer instances.
        for (int i = 0; i < n; i++) EXTRACTOR_POOL[i] = null;
        return written;
    }

    /** Build a {@link CubicMatrixRenderer} holding the posed bone matrices for the submission. */
    private static CubicMatrixRenderer extractMatricesFor(FastPathBatch.Submission s, int slotIdx) {
        // Returns the posed bone matrices, or null when there is no renderer, no instance, no
        // animator, or the model is not a Model.
        ModelFormRenderer renderer = s.renderer;
        if (renderer == null) return null;
        ModelFormRendererAccessor accessor = (ModelFormRendererAccessor) renderer;
        ModelInstance instance = s.instance;
        if (instance == null) return null;

        if (instance.model instanceof Model cubic) {
            accessor.bbstools$ensureAnimator(s.transition);
            IAnimator animator = accessor.bbstools$getAnimator();
            if (animator == null) return null;

            // Reset, then animator actions, then the accessor's pose on top, so pose state left on
            // the model by an earlier call does not carry over.
            instance.model.resetPose();
            animator.applyActions(s.entity, instance, s.transition);
            instance.model.applyPose(accessor.bbstools$getPose());

            PoseStack stack = new PoseStack();
            stack.mulPose(s.worldMatrix);
            // The world matrix is followed by a rotation of pi radians (180 degrees) about Y;
            // processRenderModel then fills the renderer's matrix list from this stack.
            stack.mulPose(Axis.YP.rotation(3.1415927F));

            CubicMatrixRenderer ex = new CubicMatrixRenderer(cubic);
            CubicRenderer.processRenderModel(ex, null, stack, cubic);
            return ex;
        }
        return null;
    }

    /** CPU bone-skin one instance. Runs on any ForkJoinPool thread. */
    private static void skinInstance(SkinnedMeshIR ir, CubicMatrixRenderer ex, float[] outPos, float[] outNrm,
                                     int instanceOffset, int verts) {
        // Each vertex follows one bone: only the first of its four index slots (v × 4) is read,
        // and an out-of-range index falls back to bone 0. For vertex 5 of slot 2 in a 100-vertex
        // mesh, input starts at 15 and output at 2 × 300 + 15 = 615. Temporaries are per call so
        // parallel tasks don't share them.
        int boneSlots = ex.matrices.size();
        Vector4f pTmp = new Vector4f();
        Vector3f nTmp = new Vector3f();
        for (int v = 0; v < verts; v++) {
            int bi = ir.boneIndices[v * 4];
            if (bi < 0 || bi >= boneSlots) bi = 0;
            Matrix4f m = ex.matrices.get(bi);

            int pi = v * 3;
            pTmp.set(ir.positions[pi], ir.positions[pi + 1], ir.positions[pi + 2], 1f);
            m.transform(pTmp);
            int outIdx = instanceOffset + pi;
            outPos[outIdx] = pTmp.x;
            outPos[outIdx + 1] = pTmp.y;
            outPos[outIdx + 2] = pTmp.z;

            nTmp.set(ir.normals[pi], ir.normals[pi + 1], ir.normals[pi + 2]);
            // transformDirection leaves out translation, so only the bone's rotation and scale
            // reach the normal.
            m.transformDirection(nTmp);
            outNrm[outIdx] = nTmp.x;
            outNrm[outIdx + 1] = nTmp.y;
            outNrm[outIdx + 2] = nTmp.z;
        }
    }

    /** Emit one instance's worth of quad-as-2-triangle vertices. Main-thread only. */
    private static void emitInstance(BufferBuilder builder,
                                      FastPathBatch.Submission s,
                                      SkinnedMeshIR ir,
                                      float[] poolPos, float[] poolNrm,
                                      int instanceOffset) {
        // Per-instance color blend.
        Color formColor = s.form.color.get().copy();
        // Form color times submission color, then multiplied per channel with the instance config
        // color unpacked from its int; the same RGBA goes on every vertex of the instance.
        formColor.mul(s.color);
        Color instColor = new Color().set(s.instance.config.color.get().intValue());
        float fr = formColor.r * instColor.r;
        float fg = formColor.g * instColor.g;
        float fb = formColor.b * instColor.b;
        float fa = formColor.a * instColor.a;

        // Split the packed light value into its block and sky components.
        int lightU = s.light & 0xFFFF;
        // Low 16 bits become the first light coordinate, high 16 bits the second; 0x00F000F0 gives
        // 240 and 240.
        int lightV = (s.light >> 16) & 0xFFFF;
        int overlay = s.overlay;

        int quads = ir.quadCount;
        for (int q = 0; q < quads; q++) {
            // Quad q is vertices 4q to 4q+3, emitted as triangles (0,1,2) and (0,2,3), six
            // vertices per quad to match the triangle topology.
            int base = q * 4;
            emitVert(builder, poolPos, poolNrm, ir.uvs, instanceOffset, base + 0, fr, fg, fb, fa, overlay, lightU, lightV);
            emitVert(builder, poolPos, poolNrm, ir.uvs, instanceOffset, base + 1, fr, fg, fb, fa, overlay, lightU, lightV);
            emitVert(builder, poolPos, poolNrm, ir.uvs, instanceOffset, base + 2, fr, fg, fb, fa, overlay, lightU, lightV);

            emitVert(builder, poolPos, poolNrm, ir.uvs, instanceOffset, base + 0, fr, fg, fb, fa, overlay, lightU, lightV);
            emitVert(builder, poolPos, poolNrm, ir.uvs, instanceOffset, base + 2, fr, fg, fb, fa, overlay, lightU, lightV);
            emitVert(builder, poolPos, poolNrm, ir.uvs, instanceOffset, base + 3, fr, fg, fb, fa, overlay, lightU, lightV);
        }
    }

    private static void emitVert(BufferBuilder builder,
                                  float[] poolPos, float[] poolNrm, float[] uvs,
                                  int instanceOffset, int vIdx,
                                  float r, float g, float b, float a,
                                  int overlay, int lightU, int lightV) {
        // Positions and normals are read with the instance offset, but UVs are shared by all
        // instances and indexed by vertex alone, two floats each.
        int pi = instanceOffset + vIdx * 3;
        int ui = vIdx * 2;
        builder
            .addVertex(poolPos[pi], poolPos[pi + 1], poolPos[pi + 2])
            .setColor(r, g, b, a)
            .setUv(uvs[ui], uvs[ui + 1])
            .setOverlay(overlay)
            .setUv2(lightU, lightV)
            .setNormal(poolNrm[pi], poolNrm[pi + 1], poolNrm[pi + 2]);
    }

    /**
     * Position and normal arrays grow to exactly the size needed and never shrink; the extractor
     * array grows to max(count, double). Eight instances of a 100-vertex mesh need 2,400 floats;
     * an extractor array of 4 asked for 5 becomes max(5, 8) = 8.
     */
    private static void ensurePool(int instanceCount, int verts) {
        int stride = verts * 3;
        int needed = instanceCount * stride;
        if (POOL_POS.length < needed) {
            POOL_POS = new float[needed];
            POOL_NRM = new float[needed];
        }
        if (EXTRACTOR_POOL.length < instanceCount) {
            EXTRACTOR_POOL = new CubicMatrixRenderer[Math.max(instanceCount, EXTRACTOR_POOL.length * 2)];
        }
        POOL_INSTANCE_STRIDE = stride;
    }

    public static String snapshot() {
        long flushes = BBSPerfConfig.tier2cFlushes;
        // Accumulated nanoseconds divided by flushes, then by 1,000,000: 6,000,000 ns over 3
        // flushes reads 2.00 ms; with no flushes the average is 0 rather than a division by zero.
        double avgPhaseAMs = flushes == 0 ? 0 : (double) BBSPerfConfig.tier2cPhaseANsAccum / flushes / 1_000_000.0;
        double avgPhaseBMs = flushes == 0 ? 0 : (double) BBSPerfConfig.tier2cPhaseBNsAccum / flushes / 1_000_000.0;
        double avgPhaseCMs = flushes == 0 ? 0 : (double) BBSPerfConfig.tier2cPhaseCNsAccum / flushes / 1_000_000.0;
        int pool = ForkJoinPool.commonPool().getParallelism();
        return String.format(
            "flushes=%d buckets=%d fallback=%d subs=%d parTasks=%d phaseA=%.2fms phaseB=%.2fms phaseC=%.2fms pool=%d",
            flushes,
            BBSPerfConfig.tier2cBucketsProcessed,
            BBSPerfConfig.tier2cBucketsFallback,
            BBSPerfConfig.tier2cSubmissions,
            BBSPerfConfig.tier2cParallelTasks,
            avgPhaseAMs, avgPhaseBMs, avgPhaseCMs, pool);
    }

    public static void resetCounters() {
        // Clearing both flags lets the first-flush and first-failure messages be logged again.
        LOGGED_FIRST_FLUSH = false;
        LOGGED_FIRST_FAILURE = false;
        BBSPerfConfig.tier2cFlushes = 0L;
        BBSPerfConfig.tier2cBucketsProcessed = 0L;
        BBSPerfConfig.tier2cBucketsFallback = 0L;
        BBSPerfConfig.tier2cSubmissions = 0L;
        BBSPerfConfig.tier2cParallelTasks = 0L;
        BBSPerfConfig.tier2cPhaseANsAccum = 0L;
        BBSPerfConfig.tier2cPhaseBNsAccum = 0L;
        BBSPerfConfig.tier2cPhaseCNsAccum = 0L;
        BBSPerfConfig.tier2cFailures = 0L;
    }
}
