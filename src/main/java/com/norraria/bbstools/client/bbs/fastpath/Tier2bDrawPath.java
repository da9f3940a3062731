package com.norraria.bbstools.client.bbs.fastpath;

import com.norraria.bbstools.client.bbs.fastpath.FastPathBatch.Submission;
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

/**
 * Tier 2b. The flush that turns the batched submissions into GPU draw calls.
 *
 * <p>Strategy: one draw call per bucket of submissions.
 * For each bucket:
 * <ol>
 *   <li>Pull the cached {@link SkinnedMeshIR}.</li>
 *   <li>Resolve the per-frame bone matrices via {@code CubicMatrixRenderer} +
 *       {@code applyActions}.</li>
 *   <li>Build a {@link BufferBuilder} for {@code ENTITY} format with the
 *       mesh's UV / normal / quad-topology data, baking the
 *       per-vertex transform via the per-instance bone matrix.</li>
 *   <li>Submit a single {@code SofortZeichner.zeichnen} call.</li>
 * </ol>
 *
 * <p>Each bucket is wrapped separately — a throw on one bucket leaves the
 * other buckets unaffected; if the builder cannot be created, the bucket's
 * submissions fall back through {@link FastPathRenderer#renderOneFallback}.
 */
public final class Tier2bDrawPath {

    private static final Logger LOG = LoggerFactory.getLogger("bbstools/fast-path/tier2b");

    /** One-shot first-fire latch. */
    private static volatile boolean LOGGED_FIRST_BUCKET = false;
    /** One-shot first-failure latch. */
    private static volatile boolean LOGGED_FIRST_FAILURE = false;

    /** Per-thread scratch for vertex transform — re-used across vertices per flush. */
    private static final ThreadLocal<Vector4f> POS_TMP = ThreadLocal.withInitial(Vector4f::new);
    private static final ThreadLocal<Vector3f> NRM_TMP = ThreadLocal.withInitial(Vector3f::new);

    private Tier2bDrawPath() {}

    /**
     * Drain the batch and emit GPU calls per bucket.
     */
    public static void flushAll() {
        // An empty batch returns before the counters are touched, so idle frames add no time to
        // the flush average.
        Map<String, List<Submission>> batch = FastPathBatch.snapshotBatch();
        if (batch.isEmpty()) return;

        final long startNs = System.nanoTime();
        int drawCalls = 0;
        int submissionsDrawn = 0;
        int vertsDrawn = 0;
        int fallbacks = 0;
        int failures = 0;

        GameRenderer gr = Minecraft.getInstance().gameRenderer;

        for (var entry : batch.entrySet()) {
            List<Submission> list = entry.getValue();
            if (list.isEmpty()) continue;

            Submission first = list.get(0);
            // Only the first submission is checked. Every submission in a bucket is assumed to
            // share its instance kind and mesh.
            if (first.instance == null) {
                // Native form — whole bucket counts as fallback.
                for (Submission s : list) {
                    try {
                        FastPathRenderer.renderOneFallback(s);
                    } catch (Throwable t) {
                        failures++;
                    }
                    fallbacks++;
                }
                continue;
            }

            SkinnedMeshIR ir = SkinnedMeshCache.getOrBuild(first.instance);
            // A missing or empty mesh, or a non-cubic model, sends each submission in the bucket
            // through the per-submission fallback. A throw there counts as both a failure and a
            // fallback.
            if (ir == null || ir.vertCount == 0 || !(first.instance.model instanceof braridor.bbs_mod.cubic.data.model.Model)) {
                for (Submission s : list) {
                    try {
                        FastPathRenderer.renderOneFallback(s);
                    } catch (Throwable t) {
                        failures++;
                    }
                    fallbacks++;
                }
                continue;
            }

            // Bind the bucket's first texture before the draw; all submissions
            // in the bucket are drawn with it.
            Link tex = first.form.texture.get();
            if (tex == null) {
                tex = first.instance.getTexture();
            }
            if (tex != null) {
                try {
                    BBSModClient.getTextures().bindTexture(tex);
                } catch (Throwable ignored) {
                    // Texture link unresolvable — don't bail the bucket.
                }
            }

            // Allocate a fresh BufferBuilder for this bucket, so a failure here
            // doesn't touch the others.
            ByteBufferBuilder storage;
            BufferBuilder builder;
            try {
                storage = new ByteBufferBuilder(4096);
                builder = SofortZeichner.beginnen(
                        storage,
                        PrimitiveTopology.TRIANGLES,
                        DefaultVertexFormat.ENTITY
                );
            } catch (Throwable t) {
                failures++;
                if (!LOGGED_FIRST_FAILURE) {
                    LOGGED_FIRST_FAILURE = true;
                    LOG.warn("[tier2b] BufferBuilder-Aufbau warf — falling back. cause={}", t.toString(), t);
                }
                for (Submission s : list) {
                    try { FastPathRenderer.renderOneFallback(s); } catch (Throwable ignored) {}
                    fallbacks++;
                }
                continue;
            }

            // Pass 1 — per-Submission writes into the shared builder.
            int bucketSubsWritten = 0;
            int bucketVertsWritten = 0;
            for (Submission s : list) {
                try {
                    // A throw here counts as a failure but not a fallback. That submission is
                    // simply not drawn, while the rest of the bucket still writes.
                    boolean wrote = writeInstance(s, ir, builder);
                    if (wrote) {
                        bucketSubsWritten++;
                        bucketVertsWritten += ir.vertCount;
                    } else {
                        fallbacks++;
                    }
                } catch (Throwable t) {
                    failures++;
                    if (!LOGGED_FIRST_FAILURE) {
                        LOGGED_FIRST_FAILURE = true;
                        LOG.warn("[tier2b] writeInstance threw for model={} — cause={}",
                                s.instance == null ? "?" : s.instance.id, t.toString(), t);
                    }
                }
            }

            // Pass 2 — single draw call for the bucket. Only fires if at least
            // one submission wrote cleanly, so no draw call is emitted with
            // an empty buffer.
            if (bucketSubsWritten == 0) {
                // Finish the builder without submitting, then release the storage.
                try { builder.buildOrThrow(); } catch (Throwable ignored) {}
                storage.close();
                continue;
            }

            try {
                SofortZeichner.zeichnen(
                        RenderPipelines.ENTITY_TRANSLUCENT_CULL,
                        builder.buildOrThrow(),
                        RenderSystem.getModelViewMatrixCopy(),
                        null,
                        null,
                        null
                );
                drawCalls++;
                submissionsDrawn += bucketSubsWritten;
                vertsDrawn += bucketVertsWritten;
            } catch (Throwable t) {
                failures++;
                if (!LOGGED_FIRST_FAILURE) {
                    LOGGED_FIRST_FAILURE = true;
                    LOG.warn("[tier2b] drawWithGlobalProgram threw — cause={}", t.toString(), t);
                }
            } finally {
                // The storage is closed whether the draw succeeded or threw.
                storage.close();
            }
        }

        long elapsedNs = System.nanoTime() - startNs;
        // These counters add up across flushes until resetCounters clears them.
        BBSPerfConfig.tier2DrawCalls       += drawCalls;
        BBSPerfConfig.tier2DrawSubmissions += submissionsDrawn;
        BBSPerfConfig.tier2DrawVerts       += vertsDrawn;
        BBSPerfConfig.tier2DrawFallbacks   += fallbacks;
        BBSPerfConfig.tier2DrawFailures    += failures;
        BBSPerfConfig.tier2DrawNsAccum     += elapsedNs;

        // The first-flush info line waits for a flush that actually drew, so flushes that only
        // fell back don't use it up.
        if (!LOGGED_FIRST_BUCKET && drawCalls > 0) {
            LOGGED_FIRST_BUCKET = true;
            LOG.info("[tier2b] FIRST merged-flush — buckets={} drawCalls={} subs={} verts={} fallbacks={} failures={} ns={}",
                    batch.size(), drawCalls, submissionsDrawn, vertsDrawn, fallbacks, failures, elapsedNs);
        }
    }

    /**
     * Write one Submission's worth of transformed vertices into the shared
     * builder. Returns true if vertices were emitted, false if this submission
     * couldn't render (e.g. no renderer, animator unavailable, cubic
     * matrices null).
     */
    private static boolean writeInstance(Submission s, SkinnedMeshIR ir, BufferBuilder builder) {
        ModelFormRenderer self = s.renderer;
        if (self == null) return false;
        ModelFormRendererAccessor selfA = (ModelFormRendererAccessor) self;
        ModelInstance instance = s.instance;
        if (instance == null) return false;

        // --- resolve the per-frame bone matrices ---
        if (!(instance.model instanceof Model cubic)) return false;

        selfA.bbstools$ensureAnimator(s.transition);
        IAnimator animator = selfA.bbstools$getAnimator();
        if (animator == null) return false;

        // Order matters. The reset clears any pose left by an earlier call, the animator then
        // applies actions, and the stored pose is layered last. Without the reset, poses would
        // accumulate.
        instance.model.resetPose();
        animator.applyActions(s.entity, instance, s.transition);
        instance.model.applyPose(selfA.bbstools$getPose());

        PoseStack matrixStack = new PoseStack();
        matrixStack.mulPose(s.worldMatrix);
        // A half-turn about Y (π radians) is applied after the world matrix and before the bone
        // matrices are extracted.
        matrixStack.mulPose(Axis.YP.rotation(3.1415927F));

        CubicMatrixRenderer extractor = new CubicMatrixRenderer(cubic);
        CubicRenderer.processRenderModel(extractor, null, matrixStack, cubic);
        // With no extracted matrices, boneSlots and emitVertex's lookups would have nothing to
        // index.
        if (extractor.matrices == null) return false;
        int boneSlots = extractor.matrices.size();

        // --- per-instance tint (form color × submission color × instance color) ---
        Color formColor = s.form.color.get().copy();
        formColor.mul(s.color);
        Color instColor = new Color().set(instance.config.color.get().intValue());
        float fr = formColor.r * instColor.r;
        float fg = formColor.g * instColor.g;
        float fb = formColor.b * instColor.b;
        float fa = formColor.a * instColor.a;

        // --- write the mesh's quads as two triangles each ---
        int verts = ir.vertCount;
        int quads = ir.quadCount;
        int overlay = s.overlay;
        int light = s.light;
        // The packed light holds U in the low 16 bits and V in the high 16. For example,
        // 0x00F000F0 gives u = 240 and v = 240.
        int u = light & 0xFFFF;
        int v = (light >> 16) & 0xFFFF;

        Vector4f pTmp = POS_TMP.get();
        Vector3f nTmp = NRM_TMP.get();

        // The mesh stores four vertices per quad. Each quad is split into triangles (0,1,2) and
        // (0,2,3) for TRIANGLES topology. For example, q = 2 gives base 8 and emits 8, 9, 10, 8,
        // 10, 11.
        for (int q = 0; q < quads; q++) {
            int base = q * 4;
            emitVertex(builder, ir, base,     extractor, boneSlots, fr, fg, fb, fa, overlay, u, v, pTmp, nTmp);
            emitVertex(builder, ir, base + 1, extractor, boneSlots, fr, fg, fb, fa, overlay, u, v, pTmp, nTmp);
            emitVertex(builder, ir, base + 2, extractor, boneSlots, fr, fg, fb, fa, overlay, u, v, pTmp, nTmp);
            emitVertex(builder, ir, base,     extractor, boneSlots, fr, fg, fb, fa, overlay, u, v, pTmp, nTmp);
            emitVertex(builder, ir, base + 2, extractor, boneSlots, fr, fg, fb, fa, overlay, u, v, pTmp, nTmp);
            emitVertex(builder, ir, base + 3, extractor, boneSlots, fr, fg, fb, fa, overlay, u, v, pTmp, nTmp);
        }

        return verts > 0;
    }

    /** Emit one bone-resolved, transformed vertex into the builder. */
    private static void emitVertex(BufferBuilder builder,
                                   SkinnedMeshIR ir,
                                   int vIdx,
                                   CubicMatrixRenderer extractor,
                                   int boneSlots,
                                   float cr, float cg, float cb, float ca,
                                   int overlay,
                                   int lightU, int lightV,
                                   Vector4f pTmp, Vector3f nTmp) {
        // Bone indices have a stride of 4 per vertex, and only the first is used, so each vertex
        // follows exactly one bone. An index outside [0, boneSlots) falls back to bone 0, which
        // requires at least one matrix.
        int bi = ir.boneIndices[vIdx * 4];
        if (bi < 0 || bi >= boneSlots) bi = 0;
        Matrix4f bone = extractor.matrices.get(bi);

        // Positions and normals have a stride of 3 per vertex, and UVs below have a stride of 2.
        int pi = vIdx * 3;
        pTmp.set(ir.positions[pi], ir.positions[pi + 1], ir.positions[pi + 2], 1f);
        bone.transform(pTmp);

        nTmp.set(ir.normals[pi], ir.normals[pi + 1], ir.normals[pi + 2]);
        // transformDirection ignores the translation column, so the normal is rotated and scaled
        // but not moved.
        bone.transformDirection(nTmp);

        int ui = vIdx * 2;
        float tu = ir.uvs[ui];
        float tv = ir.uvs[ui + 1];

        builder.addVertex(pTmp.x, pTmp.y, pTmp.z)
               .setColor(cr, cg, cb, ca)
               .setUv(tu, tv)
               .setOverlay(overlay)
               .setUv2(lightU, lightV)
               .setNormal(nTmp.x, nTmp.y, nTmp.z);
    }

    /** Diagnostics summary of the tier 2b draw counters. */
    public static String snapshot() {
        // The flush time is summed per flush but divided by draw calls. For example, 6,000,000 ns
        // over 3 draws gives 2.00 ms. Zero draws yields 0.0 instead of dividing by zero.
        double avgMsPerFlush = BBSPerfConfig.tier2DrawCalls == 0
                ? 0.0
                : (double) BBSPerfConfig.tier2DrawNsAccum / BBSPerfConfig.tier2DrawCalls / 1_000_000.0;
        double avgVertsPerDraw = BBSPerfConfig.tier2DrawCalls == 0
                ? 0.0
                : (double) BBSPerfConfig.tier2DrawVerts / BBSPerfConfig.tier2DrawCalls;
        return String.format(
                "draws=%d subs=%d verts=%d fallbacks=%d failures=%d avgMs/draw=%.2f avgVerts/draw=%.0f",
                BBSPerfConfig.tier2DrawCalls,
                BBSPerfConfig.tier2DrawSubmissions,
                BBSPerfConfig.tier2DrawVerts,
                BBSPerfConfig.tier2DrawFallbacks,
                BBSPerfConfig.tier2DrawFailures,
                avgMsPerFlush,
                avgVertsPerDraw
        );
    }

    /** Resets the counters and the one-shot latches so the next flush logs once again. */
    public static void resetCounters() {
        // The latches are cleared together with the counters, so the first-flush and first-failure
        // lines log once more.
        LOGGED_FIRST_BUCKET = false;
        LOGGED_FIRST_FAILURE = false;
        BBSPerfConfig.tier2DrawCalls = 0L;
        BBSPerfConfig.tier2DrawSubmissions = 0L;
        BBSPerfConfig.tier2DrawVerts = 0L;
        BBSPerfConfig.tier2DrawFallbacks = 0L;
        BBSPerfConfig.tier2DrawFailures = 0L;
        BBSPerfConfig.tier2DrawNsAccum = 0L;
    }
}
