package com.norraria.bbstools.client.bbs.fastpath;

import com.norraria.bbstools.client.bbs.mesh.SkinnedMeshCache;
import com.norraria.bbstools.client.bbs.mesh.SkinnedMeshIR;
import com.norraria.bbstools.client.mixin.bbs.ModelFormRendererAccessor;
import com.norraria.bbstools.perf.BBSPerfConfig;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.cubic.ModelInstance;
import braridor.bbs_mod.cubic.animation.IAnimator;
import braridor.bbs_mod.cubic.data.model.Model;
import braridor.bbs_mod.cubic.render.CubicMatrixRenderer;
import braridor.bbs_mod.cubic.render.CubicRenderer;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.forms.renderers.ModelFormRenderer;
import braridor.bbs_mod.graphics.Projektion;
import braridor.bbs_mod.resources.Link;
import braridor.bbs_mod.utils.colors.Color;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instanced draw path for batched model submissions.
 *
 * <p>Submissions are bucketed per model; each bucket is drawn with one
 * {@code glDrawElementsInstanced} call. Per-instance data (mat4 model matrix + packed light
 * + packed color + bone row = 76 bytes) goes into an instance VBO with attribute divisors;
 * bone palettes are uploaded into an RGBA32F texture with one row per instance, sampled by
 * the vertex shader for skinning.</p>
 *
 * <p>Per bucket the work runs in three phases:</p>
 * <ol>
 *   <li><strong>Phase A</strong> — pose extraction (live or from the animation bake cache).</li>
 *   <li><strong>Phase U</strong> — packing instance data and bone palettes into scratch buffers.</li>
 *   <li><strong>Phase G</strong> — GPU upload and instanced draw.</li>
 * </ol>
 *
 * <p>Buckets that cannot be drawn instanced fall back to
 * {@link FastPathRenderer#renderOneFallback} per submission.</p>
 */
public final class Tier2hInstancedDraw
{
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/fast-path/tier2h");

    /** Per-instance attribute layout (76 bytes):
     *  <pre>
     *  offset  bytes  type   purpose
     *  0       64     mat4   model matrix (column-major)
     *  64      4      uint   packed light
     *  68      4      uint   packed diffuse color (ARGB8)
     *  72      4      uint   bone row (0 on the palette path, atlas row on the VAT path)
     *  </pre>
     */
    private static final int VERTEX_STRIDE      = 9 * 4;   // 36 bytes vertex (pos vec3 + uv vec2 + normal vec3 + boneIdx int)
    /**
     * The 76 bytes are 16 matrix floats plus three 4-byte ints: 64 + 12.
     */
    private static final int INSTANCE_STRIDE    = 76;      // 19 int / float
    public static final int MAX_INSTANCES       = 2048;    // hard cap; bucket truncated past this

    private static volatile boolean LOGGED_FIRST_FLUSH = false;
    private static volatile boolean LOGGED_FIRST_FAILURE = false;
    private static volatile boolean AUTO_DISABLED = false;

    /** Per-modelId GPU bundle: static mesh VBO/EBO/VAO + growable instance VBO + bone texture. */
    private static final Map<String, MeshBundle> BUNDLES = new HashMap<>();

    /**
     * Reusable direct ByteBuffers for the per-flush instance VBO upload and bone texture
     * upload. They grow on demand and stay allocated across flushes. Not thread-safe.
     */
    private static ByteBuffer INSTANCE_SCRATCH = null;
    private static int INSTANCE_SCRATCH_CAP = 0;
    private static ByteBuffer BONE_SCRATCH = null;
    private static int BONE_SCRATCH_CAP = 0;

    private static volatile boolean DIAG = true;
    private static volatile int DIAG_FRAMES = 0;
    private static final int DIAG_MAX_FRAMES = 4;
    private static volatile boolean DIAG_SKIP_DRAW = false;

    /** Per-slot results of phase A: either extracted matrices or a cached flat palette. */
    private static CubicMatrixRenderer[] EXTRACTOR_POOL = new CubicMatrixRenderer[0];
    private static float[][] CACHED_FLAT_POOL = new float[0][];
    /** Per-thread CubicMatrixRenderer reuse keyed by model id. */
    private static final ThreadLocal<HashMap<String, CubicMatrixRenderer>> EXTRACTOR_TL = ThreadLocal.withInitial(HashMap::new);
    /** Bucket snapshot captured for the deferred draw. */
    private static final Map<String, List<FastPathBatch.Submission>> DEFERRED = new HashMap<>();

    private static volatile boolean EVENT_REGISTERED = false;
    /** One-shot redraw request: the next deferred-draw invocation re-issues the last
     *  instanced draws of every bundle when there is nothing new to flush. */
    private static volatile boolean IDLE_REDRAW_PENDING = false;

    public static void requestIdleRedraw()
    {
        IDLE_REDRAW_PENDING = true;
    }

    /**
     * True when the most recent flush had at least one bucket that did not draw via the
     * instanced path.
     */
    private static volatile boolean LAST_FLUSH_HAD_FALLBACK = false;

    public static boolean lastFlushHadFallback()
    {
        return LAST_FLUSH_HAD_FALLBACK;
    }

    /** Render queued to run once inside the next deferred draw. */
    private static volatile DeferredSelectedRender PENDING_SELECTED = null;

    public static void setPendingSelected(DeferredSelectedRender r)
    {
        PENDING_SELECTED = r;
    }

    public static void clearPendingSelected()
    {
        PENDING_SELECTED = null;
    }

    private Tier2hInstancedDraw()
    {}

    public static void register()
    {
        // Repeated calls register the hook only once.
        if (EVENT_REGISTERED) return;
        EVENT_REGISTERED = true;

        // The deferred bucket snapshot is drawn from the AFTER_SOLID_FEATURES hook; any
        // failure there disables the instanced path.
        LevelRenderEvents.AFTER_SOLID_FEATURES.register(ctx ->
        {
            try
            {
                drawDeferred(ctx);
            }
            catch (Throwable t)
            {
                if (!LOGGED_FIRST_FAILURE)
                {
                    LOGGED_FIRST_FAILURE = true;
                    LOG.warn("[tier2h] deferred draw threw — auto-disable. cause={}", t.toString(), t);
                }
                AUTO_DISABLED = true;
                BBSPerfConfig.ENABLE_TIER2_H = false;
                DEFERRED.clear();
            }
        });

        LOG.info("[tier2h] AFTER_ENTITIES deferred-draw hook registered (Option 2 — iris gbuffer integration point)");
    }

    /**
     * Snapshots the current non-empty buckets of {@link FastPathBatch} into the deferred
     * map, to be drawn later by {@link #drawDeferred}.
     */
    public static void captureForDeferred()
    {
        if (AUTO_DISABLED) return;
        Map<String, List<FastPathBatch.Submission>> batch = FastPathBatch.snapshotBatch();
        // A snapshot that was not drawn yet is replaced.
        DEFERRED.clear();
        for (Map.Entry<String, List<FastPathBatch.Submission>> e : batch.entrySet())
        {
            if (e.getValue() == null || e.getValue().isEmpty()) continue;
            // The lists are copied so later changes to the batch do not alter what gets drawn.
            DEFERRED.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
    }

    /**
     * Draws the deferred snapshot (clearing it afterwards), or replays the last bundles when
     * an idle redraw was requested and nothing was captured. Then runs the pending selected
     * render, if any.
     */
    public static void drawDeferred(LevelRenderContext ctx)
    {
        if (AUTO_DISABLED)
        {
            DEFERRED.clear();
            IDLE_REDRAW_PENDING = false;
            PENDING_SELECTED = null;
            return;
        }
        // The idle request is consumed on every call, even when fresh buckets are drawn instead.
        boolean idle = IDLE_REDRAW_PENDING;
        IDLE_REDRAW_PENDING = false;
        if (!DEFERRED.isEmpty())
        {
            try
            {
                flushMap(DEFERRED);
            }
            finally
            {
                DEFERRED.clear();
            }
        }
        else if (idle)
        {
            redrawAllBundles();
        }

        // The render is cleared before it runs, so it runs at most once. Its errors are swallowed,
        // and with a null ctx it is dropped.
        DeferredSelectedRender sel = PENDING_SELECTED;
        PENDING_SELECTED = null;
        if (sel != null && ctx != null)
        {
            try
            {
                Tier2hGlZustand.tiefeAn();
                sel.render(ctx);
            }
            catch (Throwable ignored) {}
        }
    }

    public interface DeferredSelectedRender
    {
        void render(LevelRenderContext ctx);
    }

    private static final class MeshBundle
    {
        int vao;
        int vbo;            // static mesh vertices
        int ebo;            // static mesh indices
        int instanceVbo;    // dynamic per-instance data, grows as needed
        int boneTex;        // RGBA32F texture, one row per instance
        int indexCount;
        int boneCount;
        int boneTexWidth;
        int instanceVboCap; // bytes currently allocated
        int boneTexRows;    // currently allocated row count
        boolean disabled = false;

        // Data needed to replay the last draw of this bundle without repacking.
        boolean everDrawn = false;
        int lastDrawableN = 0;

        // Signature of the last packed bucket, used to skip repacking when nothing changed.
        long reuseSigA = 0L;
        long reuseSigB = 0L;
        long lastPackMs = 0L;
        int lastDrawMode = 0;  // mode of the last upload (0 = palette, 1 = atlas row)

        Link lastTexture = null;

        // Bone atlas: RGBA32F texture of (boneCount*4) x (groups * ticksPerGroup) rows.
        int atlasTex          = 0;   // 0 = not built
        int atlasRowsCap      = 0;
        int atlasUsedRows     = 0;
        int atlasTicksPerGroup = 0;
        boolean atlasValid     = false;
        long    atlasFingerprint = -1L;
        IdentityHashMap<IEntity, Integer> atlasEntityBaseRow = new IdentityHashMap<>();
    }

    // ---------------------------------------------------------------- flush

    /** Flushes the current {@link FastPathBatch} contents immediately. */
    public static void flushAll()
    {
        flushMap(FastPathBatch.snapshotBatch());
    }

    private static void flushMap(Map<String, List<FastPathBatch.Submission>> batch)
    {
        if (AUTO_DISABLED) return;
        if (batch == null || batch.isEmpty()) return;

        long flushStartNs = System.nanoTime();
        BBSPerfConfig.tier2hFlushes++;
        // A program number of 0 turns the instanced path off for good; nothing in this class
        // clears AUTO_DISABLED.
        if (Tier2hProgramm.nummer() == 0)
        {
            AUTO_DISABLED = true;
            BBSPerfConfig.ENABLE_TIER2_H = false;
            return;
        }

        int bucketsProcessed = 0;
        int bucketsFallback = 0;
        int submissionsDrawn = 0;
        int instancedDraws = 0;

        Tier2hGlZustand.mischenAn();

        try
        {
            for (Map.Entry<String, List<FastPathBatch.Submission>> entry : batch.entrySet())
            {
                List<FastPathBatch.Submission> list = entry.getValue();
                if (list.isEmpty()) continue;

                FastPathBatch.Submission first = list.get(0);
                // The bucket is counted as a fallback and not drawn here; lastFlushHadFallback()
                // reports it.
                if (first.instance == null)
                {
                    bucketsFallback++;
                    continue;
                }

                SkinnedMeshIR ir = SkinnedMeshCache.getOrBuild(first.instance);
                if (ir == null || ir.vertCount == 0 || ir.quadCount == 0 || !(first.instance.model instanceof Model))
                {
                    // No usable IR or not a cubic model — render the whole bucket per submission.
                    bbstools$renderFallbackBucket(list);
                    bucketsFallback++;
                    continue;
                }

                try
                {
                    int written = drawBucket(list, ir);
                    if (written > 0)
                    {
                        bucketsProcessed++;
                        submissionsDrawn += written;
                        instancedDraws++;
                    }
                    else
                    {
                        bucketsFallback++;
                    }
                }
                catch (Throwable t)
                {
                    bucketsFallback++;
                    BBSPerfConfig.tier2hFailures++;
                    if (!LOGGED_FIRST_FAILURE)
                    {
                        LOGGED_FIRST_FAILURE = true;
                        LOG.warn("[tier2h] drawBucket threw for model={} — auto-disable + fallback. cause={}",
                            first.instance.id, t.toString(), t);
                    }
                    // Besides the global disable, the failing bucket is still drawn through the
                    // fallback.
                    AUTO_DISABLED = true;
                    BBSPerfConfig.ENABLE_TIER2_H = false;
                    bbstools$renderFallbackBucket(list);
                }
            }
        }
        finally
        {
            Tier2hGlZustand.mischenAus();
        }

        BBSPerfConfig.tier2hBucketsProcessed += bucketsProcessed;
        BBSPerfConfig.tier2hBucketsFallback += bucketsFallback;
        BBSPerfConfig.tier2hSubmissions += submissionsDrawn;
        BBSPerfConfig.tier2hInstancedDraws += instancedDraws;
        // This is only set when the flush gets past the early returns above.
        LAST_FLUSH_HAD_FALLBACK = bucketsFallback > 0;

        if (!LOGGED_FIRST_FLUSH && bucketsProcessed > 0)
        {
            LOGGED_FIRST_FLUSH = true;
            long elapsedNs = System.nanoTime() - flushStartNs;
            LOG.info("[tier2h] FIRST instanced flush — buckets={} subs={} draws={} ns={}",
                bucketsProcessed, submissionsDrawn, instancedDraws, elapsedNs);
        }
    }

    /**
     * Renders one bucket per submission through {@link FastPathRenderer#renderOneFallback},
     * with depth test/write and culling enabled and the previous GL state restored afterwards.
     */
    private static void bbstools$renderFallbackBucket(List<FastPathBatch.Submission> list)
    {
        GameRenderer gr = Minecraft.getInstance().gameRenderer;
        Tier2hGlZustand zustand = new Tier2hGlZustand();
        GL11C.glEnable(GL11C.GL_DEPTH_TEST);
        GL11C.glDepthFunc(GL11C.GL_LEQUAL);
        GL11C.glDepthMask(true);
        GL11C.glEnable(GL11C.GL_CULL_FACE);
        try
        {
            for (FastPathBatch.Submission s : list)
            {
                // One failing submission does not stop the rest.
                try { FastPathRenderer.renderOneFallback(s); } catch (Throwable ignored) {}
            }
        }
        finally
        {
            zustand.zurueck();
        }
    }

    /** Returns the number of submissions actually packaged + draw-issued (0 if the bucket
     *  couldn't be rendered and the caller should count it as a fallback). */
    private static int drawBucket(List<FastPathBatch.Submission> list, SkinnedMeshIR ir)
    {
        int n = list.size();
        // Submissions past index 2047 are neither packed nor drawn by this call.
        if (n > MAX_INSTANCES) n = MAX_INSTANCES;

        MeshBundle b = getOrBuildBundle(ir);
        if (b == null || b.disabled) return 0;

        // ---- Phase R: idle reuse. If the bucket signature matches the last packed one and
        //      the cache is fresh, the GPU buffers already hold what we want — just redraw.
        long nowMs = System.currentTimeMillis();
        // This must run before either draw path. Both the palette and the atlas path copy the
        // static bbstools$sigA/B into the bundle after drawing, so the signature has to describe
        // this bucket by then.
        bbstools$computeSig(list, n);
        // Reuse needs bbstools$sigPoseSampled. That flag is true only when fast-pack and army
        // baking are both on and every sampled submission has a cached palette. With live
        // extraction the bucket is always repacked. lastPackMs only moves on a real pack, so even
        // a static bucket is repacked once TIER2H_REUSE_SAFETY_MS has passed since its last pack.
        boolean reuse = BBSPerfConfig.ENABLE_TIER2H_IDLE_REUSE
            && b.everDrawn
            && b.lastDrawableN > 0
            && bbstools$sigPoseSampled
            && bbstools$sigA == b.reuseSigA
            && bbstools$sigB == b.reuseSigB
            && (nowMs - b.lastPackMs) <= BBSPerfConfig.TIER2H_REUSE_SAFETY_MS;
        if (reuse)
        {
            BBSPerfConfig.tier2hIdleReuses++;
            // Replay the last upload mode so atlas bundles bind the atlas.
            bbstools$bindAndDraw(b, list, b.lastDrawableN, b.lastDrawMode);
            return b.lastDrawableN;
        }

        // ---- Phase V: atlas path.
        if (BBSPerfConfig.ENABLE_TIER2H_VAT)
        {
            bbstools$buildAtlasIfNeeded(b, list, n);
            if (b.atlasValid)
            {
                int vat = bbstools$drawBucketVat(b, list, n, nowMs);
                if (vat >= 0) return vat;
                // -1 = atlas went stale; fall through to the palette path.
            }
            else
            {
                BBSPerfConfig.tier2hVatFallbacks++;
            }
        }

        // ---- Phase A: pose extract ------------------------------------------------
        int total = n;
        long phaseANs = System.nanoTime();
        ensureExtractorPool(n);
        // Each task only writes its own (EXTRACTOR_POOL[i], CACHED_FLAT_POOL[i]) slot.
        if (BBSPerfConfig.ENABLE_TIER2_PHASE_A_PARALLEL && n > 1)
        {
            final List<FastPathBatch.Submission> fList = list;
            try
            {
                // parallel() runs on the common ForkJoinPool, so extracts can run on worker
                // threads, each with its own EXTRACTOR_TL map.
                IntStream.range(0, total).parallel().forEach(i ->
                    bbstools$phaseAExtract(fList.get(i), i));
                BBSPerfConfig.tier2fPhaseATasks += n;
            }
            catch (Throwable t)
            {
                BBSPerfConfig.tier2fPhaseAFallbacks++;
                // The serial retry redoes every slot, overwriting the ones the parallel run
                // already finished.
                for (int i = 0; i < n; i++) bbstools$phaseAExtract(list.get(i), i);
            }
        }
        else
        {
            for (int i = 0; i < n; i++)
                bbstools$phaseAExtract(list.get(i), i);
        }
        BBSPerfConfig.tier2hPhaseANsAccum += (System.nanoTime() - phaseANs);
        // This holds the cumulative phase A total, not this flush's time.
        BBSPerfConfig.tier2fPhaseAParallelNs = BBSPerfConfig.tier2hPhaseANsAccum;

        // ---- Phase U: pack instance + bone data -----------------------------------
        long phaseUNs = System.nanoTime();
        // Bone palette layout: row i of the bone texture holds instance i's bones, each bone
        // occupying four consecutive RGBA32F texels (one mat4 = 16 floats).
        int bonesPerInstance = b.boneCount; // matrices beyond the available ones are padded identity
        int rowFloats = bonesPerInstance * 16;
        int boneBytesPerInstance = rowFloats * 4;
        int wantedBone = n * boneBytesPerInstance;
        int wantedInst = n * INSTANCE_STRIDE;

        ByteBuffer instanceData = ensureInstanceScratch(wantedInst);
        ByteBuffer boneData = ensureBoneScratch(wantedBone);
        instanceData.clear();
        boneData.clear();
        FloatBuffer boneFb = boneData.asFloatBuffer();

        float[] mat4Tmp = new float[16];

        int written = 0;
        for (int i = 0; i < n; i++)
        {
            FastPathBatch.Submission s = list.get(i);
            CubicMatrixRenderer ex = EXTRACTOR_POOL[i];
            float[] cachedFlat = CACHED_FLAT_POOL[i];
            // Skip if neither path produced bone data.
            if (cachedFlat == null && (ex == null || ex.matrices == null || ex.matrices.isEmpty())) continue;

            Matrix4f world = new Matrix4f(s.worldMatrix);
            // The rotation works on a copy, leaving s.worldMatrix untouched, and turns the model
            // by π (180°) about its local Y axis. The atlas path applies the same rotation.
            world.rotateY(3.1415927f);
            world.get(mat4Tmp);

            // A submission with no bone data takes no slot, so `written` can trail i. The instance
            // slot and the bone row both use `written`, which keeps instance k paired with bone
            // row k. Bone floats start at written * boneCount * 16: with 20 bones, the third
            // written instance starts at float 640.
            int base = written * INSTANCE_STRIDE;
            // [0..15] mat4 model, column-major.
            instanceData.position(base);
            instanceData.putFloat(mat4Tmp[ 0]); instanceData.putFloat(mat4Tmp[ 1]); instanceData.putFloat(mat4Tmp[ 2]); instanceData.putFloat(mat4Tmp[ 3]);
            instanceData.putFloat(mat4Tmp[ 4]); instanceData.putFloat(mat4Tmp[ 5]); instanceData.putFloat(mat4Tmp[ 6]); instanceData.putFloat(mat4Tmp[ 7]);
            instanceData.putFloat(mat4Tmp[ 8]); instanceData.putFloat(mat4Tmp[ 9]); instanceData.putFloat(mat4Tmp[10]); instanceData.putFloat(mat4Tmp[11]);
            instanceData.putFloat(mat4Tmp[12]); instanceData.putFloat(mat4Tmp[13]); instanceData.putFloat(mat4Tmp[14]); instanceData.putFloat(mat4Tmp[15]);
            // [16] packed light.
            instanceData.putInt(s.light);
            // [17] packed diffuse color: form color × submission color × instance config color.
            Color formColor = s.form.color.get().copy();
            // formColor is a copy, so this multiply leaves the form's stored color unchanged.
            formColor.mul(s.color);
            Color instColor = new Color().set(s.instance.config.color.get());
            int packedColor = packColor(
                formColor.r * instColor.r,
                formColor.g * instColor.g,
                formColor.b * instColor.b,
                formColor.a * instColor.a
            );
            instanceData.putInt(packedColor);
            // [18] bone row — unused on the palette path.
            instanceData.putInt(0);

            // ---- Bone palette.
            int boneBase = written * bonesPerInstance * 16;
            if (cachedFlat != null)
            {
                // The cached palette may hold a different bone count; copy what fits and
                // pad with identity.
                int cacheBones = cachedFlat.length / 16;
                int copyBones  = Math.min(cacheBones, bonesPerInstance);
                boneFb.position(boneBase);
                boneFb.put(cachedFlat, 0, copyBones * 16);
                for (int bi = copyBones; bi < bonesPerInstance; bi++)
                {
                    // IDENTITY is only read from. Writing into it would corrupt the padding of
                    // every later bone.
                    IDENTITY.get(mat4Tmp);
                    boneFb.position(boneBase + bi * 16);
                    boneFb.put(mat4Tmp);
                }
            }
            else
            {
                int boneSlotsAvail = ex.matrices.size();
                for (int bi = 0; bi < bonesPerInstance; bi++)
                {
                    Matrix4f bm = (bi < boneSlotsAvail) ? ex.matrices.get(bi) : IDENTITY;
                    bm.get(mat4Tmp);
                    boneFb.position(boneBase + bi * 16);
                    boneFb.put(mat4Tmp);
                }
            }

            written++;
        }

        if (written == 0)
        {
            BBSPerfConfig.tier2hPhaseUNsAccum += (System.nanoTime() - phaseUNs);
            for (int i = 0; i < n; i++) { EXTRACTOR_POOL[i] = null; CACHED_FLAT_POOL[i] = null; }
            return 0;
        }

        // Limit the reused scratch buffers to the slots actually written.
        instanceData.position(0).limit(written * INSTANCE_STRIDE);
        // glBufferSubData and glTexSubImage2D read from position to limit. Limiting the reused
        // scratch buffers to the written slots keeps bytes from earlier, larger flushes out of the
        // upload.
        boneData.position(0).limit(written * boneBytesPerInstance);

        BBSPerfConfig.tier2hPhaseUNsAccum += (System.nanoTime() - phaseUNs);

        // ---- Phase G: GPU upload + draw ------------------------------------------
        long phaseGNs = System.nanoTime();

        // Ensure instance VBO has capacity for `written` instances.
        int wantedInstBytes = written * INSTANCE_STRIDE;
        if (wantedInstBytes > b.instanceVboCap)
        {
            int newCap = Math.max(wantedInstBytes, b.instanceVboCap * 2);
            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, b.instanceVbo);
            // glBufferData reallocates the storage and drops its contents, which is fine because
            // the full instance range is uploaded right after. The VAO refers to the buffer name,
            // so its attribute setup stays valid. Example: the cap starts at 256 * 76 = 19456
            // bytes; 300 instances need 22800, so the new cap is max(22800, 38912) = 38912.
            GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, newCap, GL15C.GL_DYNAMIC_DRAW);
            b.instanceVboCap = newCap;
        }

        // Ensure boneTex has capacity for `written` rows.
        if (written > b.boneTexRows)
        {
            int newRows = Math.max(written, b.boneTexRows * 2);
            GlStateManager._bindTexture(b.boneTex);
            // Reallocating with null data discards the old rows, and the whole palette is uploaded
            // below. Rows at least double: 256 rows and 300 instances give 512.
            GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL30C.GL_RGBA32F,
                b.boneTexWidth, newRows, 0,
                GL11C.GL_RGBA, GL11C.GL_FLOAT, (ByteBuffer) null);
            b.boneTexRows = newRows;
            GlStateManager._bindTexture(0);
        }

        // Upload per-instance data into the pre-grown instance VBO without reallocating it.
        GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, b.instanceVbo);
        GL15C.glBufferSubData(GL15C.GL_ARRAY_BUFFER, 0L, instanceData);
        GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, 0);

        // Upload bone palette to boneTex on slot 1 with a tightly packed unpack state.
        Tier2hGlZustand.einheit(GL13C.GL_TEXTURE1);
        // The bone upload happens on slot 1; slot 0 is made active again before the model texture
        // is bound.
        GlStateManager._bindTexture(b.boneTex);
        // Unpack state is reset so rows are read tightly packed from the start of the buffer,
        // whatever earlier code left set. RGBA32F texels are 16 bytes, so an alignment of 4 always
        // holds.
        GL11C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, 4);
        GL11C.glPixelStorei(GL11C.GL_UNPACK_ROW_LENGTH, 0);
        GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_ROWS, 0);
        GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_PIXELS, 0);
        // The upload size equals the packed palettes. width is boneCount * 4 texels of 16 bytes
        // each, so 20 bones and 10 instances give 80 * 10 * 16 = 12800 bytes, the same as written
        // * boneBytesPerInstance.
        boneData.position(0).limit(b.boneTexWidth * written * 16);
        GL11C.glTexSubImage2D(
            GL11C.GL_TEXTURE_2D, 0, 0, 0,
            b.boneTexWidth, written,
            GL11C.GL_RGBA, GL11C.GL_FLOAT, boneData
        );

        // Bind the model texture to slot 0 (uSampler0). The first submission's form texture
        // is used, falling back to the instance texture; nothing is bound if both are null.
        Tier2hGlZustand.einheit(GL13C.GL_TEXTURE0);
        Link texture = list.get(0).form.texture.get();
        if (texture == null) texture = list.get(0).instance.getTexture();
        if (texture != null)
        {
            try
            {
                BBSModClient.getTextures().bindTexture(texture);
            }
            catch (Throwable ignored) {}
        }

        // GL state — depth test/write on, culling off; restored after the draw.
        Tier2hGlZustand zustand = new Tier2hGlZustand();
        GL11C.glEnable(GL11C.GL_DEPTH_TEST);
        GL11C.glDepthFunc(GL11C.GL_LEQUAL);
        GL11C.glDepthMask(true);
        // Culling is off here, unlike the per-submission fallback, which enables it.
        GL11C.glDisable(GL11C.GL_CULL_FACE);
        try
        {
            // ---- Bind program + uniforms -----------------------------------------------
            int program = Tier2hProgramm.nummer();
            GL20C.glUseProgram(program);

            Matrix4f mv = RenderSystem.getModelViewMatrixCopy();
            Matrix4f prj = Projektion.lesen();
            mv.get(mat4Tmp);
            GL20C.glUniformMatrix4fv(Tier2hProgramm.uModelViewMat, false, mat4Tmp);
            prj.get(mat4Tmp);
            GL20C.glUniformMatrix4fv(Tier2hProgramm.uProjMat, false, mat4Tmp);
            // A location of -1 means the program has no such uniform, so it is not set.
            if (Tier2hProgramm.uSampler0 >= 0)       GL20C.glUniform1i(Tier2hProgramm.uSampler0, 0);
            if (Tier2hProgramm.uBoneTex >= 0)        GL20C.glUniform1i(Tier2hProgramm.uBoneTex, 1);
            if (Tier2hProgramm.uUseLightmap >= 0)    GL20C.glUniform1i(Tier2hProgramm.uUseLightmap, 0);
            if (Tier2hProgramm.uUseVAT >= 0)         GL20C.glUniform1i(Tier2hProgramm.uUseVAT, 0);

            // ---- VAO + draw -----------------------------------------------------------
            GL30C.glBindVertexArray(b.vao);
            GL31C.glDrawElementsInstanced(
                GL11C.GL_TRIANGLES,
                b.indexCount,
                GL11C.GL_UNSIGNED_INT,
                0L,
                written
            );
        }
        finally
        {
            zustand.zurueck();
            GL20C.glUseProgram(0);
            GL30C.glBindVertexArray(0);
            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, 0);
            GlStateManager._bindTexture(0);         // unbind slot 0 (currently active)
            Tier2hGlZustand.einheit(GL13C.GL_TEXTURE1);
            GlStateManager._bindTexture(0);
        }

        BBSPerfConfig.tier2hPhaseGNsAccum += (System.nanoTime() - phaseGNs);
        BBSPerfConfig.tier2hUploadedBytes += (wantedInstBytes + written * boneBytesPerInstance);

        // Record this draw so the idle path can replay it and the next frame can detect reuse.
        b.everDrawn = true;
        b.lastDrawableN = written;
        b.reuseSigA = bbstools$sigA;
        b.reuseSigB = bbstools$sigB;
        b.lastPackMs = nowMs;
        b.lastDrawMode = 0;
        b.lastTexture = texture;

        // Slots are cleared so pooled renderers and palettes are not held past this flush.
        for (int i = 0; i < n; i++) { EXTRACTOR_POOL[i] = null; CACHED_FLAT_POOL[i] = null; }

        return written;
    }

    private static MeshBundle getOrBuildBundle(SkinnedMeshIR ir)
    {
        MeshBundle b = BUNDLES.get(ir.modelId);
        if (b != null) return b;

        b = new MeshBundle();
        try
        {
            // Order matters: allocateInstanceBuffers reads b.boneCount, b.vbo and b.ebo, which
            // uploadStaticMesh sets.
            uploadStaticMesh(b, ir);
            allocateInstanceBuffers(b, ir);
            BUNDLES.put(ir.modelId, b);
            LOG.info("[tier2h] built bundle for model={} verts={} quads={} bones={} indexCount={}",
                ir.modelId, ir.vertCount, ir.quadCount, ir.boneCount, b.indexCount);
        }
        catch (Throwable t)
        {
            LOG.warn("[tier2h] bundle build failed for model={} — disabling bundle. cause={}",
                ir.modelId, t.toString(), t);
            // A failed bundle is stored as disabled so the build is not retried on every flush;
            // drawBucket then returns 0 for that model. Nothing in this class removes entries from
            // BUNDLES.
            b.disabled = true;
            BUNDLES.put(ir.modelId, b);
        }
        return b;
    }

    private static void uploadStaticMesh(MeshBundle b, SkinnedMeshIR ir)
    {
        // Interleaved vertex buffer: position vec3, uv vec2, normal vec3, bone index int (36 bytes).
        int vbytes = ir.vertCount * VERTEX_STRIDE;
        // memAlloc memory is off-heap and not garbage collected, hence the memFree in finally.
        // Native byte order matches what GL reads.
        ByteBuffer vbo = MemoryUtil.memAlloc(vbytes).order(ByteOrder.nativeOrder());
        try
        {
            for (int v = 0; v < ir.vertCount; v++)
            {
                int pi = v * 3;
                int ui = v * 2;
                // boneIndices has four slots per vertex, and only slot v*4 is read.
                int bi = v * 4;
                vbo.putFloat(ir.positions[pi]).putFloat(ir.positions[pi + 1]).putFloat(ir.positions[pi + 2]);
                vbo.putFloat(ir.uvs[ui]).putFloat(ir.uvs[ui + 1]);
                vbo.putFloat(ir.normals[pi]).putFloat(ir.normals[pi + 1]).putFloat(ir.normals[pi + 2]);
                // Single bone per vertex: take the first bone index; negative slots map to 0.
                int boneSlot = ir.boneIndices[bi];
                if (boneSlot < 0) boneSlot = 0;
                vbo.putInt(boneSlot);
            }
            vbo.flip();
            b.vbo = GL15C.glGenBuffers();
            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, b.vbo);
            GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, vbo, GL15C.GL_STATIC_DRAW);
            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, 0);
        }
        finally
        {
            // glBufferData copies the data into GL storage, so the staging buffer can be freed
            // right away.
            MemoryUtil.memFree(vbo);
        }

        // Triangulate quads for the index buffer: [0,1,2,0,2,3] for every quad in the IR.
        b.indexCount = ir.quadCount * 6;
        int ibytes = b.indexCount * 4; // int indices
        ByteBuffer ebo = MemoryUtil.memAlloc(ibytes).order(ByteOrder.nativeOrder());
        try
        {
            for (int q = 0; q < ir.quadCount; q++)
            {
                // Quad q uses vertices 4q..4q+3, so q = 2 gives indices 8,9,10 and 8,10,11. The IR
                // must hold four vertices per quad.
                int base = q * 4;
                ebo.putInt(base + 0).putInt(base + 1).putInt(base + 2);
                ebo.putInt(base + 0).putInt(base + 2).putInt(base + 3);
            }
            ebo.flip();
            b.ebo = GL15C.glGenBuffers();
            GL15C.glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, b.ebo);
            GL15C.glBufferData(GL15C.GL_ELEMENT_ARRAY_BUFFER, ebo, GL15C.GL_STATIC_DRAW);
            GL15C.glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, 0);
        }
        finally
        {
            MemoryUtil.memFree(ebo);
        }
        // Keeping at least one bone makes the bone texture at least 4 texels wide, even for a
        // model without bones.
        b.boneCount = Math.max(1, ir.boneCount);
    }

    private static void allocateInstanceBuffers(MeshBundle b, SkinnedMeshIR ir)
    {
        // Initial capacity for 256 instances; grows on demand.
        final int initialInst = 256 * INSTANCE_STRIDE;
        b.instanceVbo = GL15C.glGenBuffers();
        GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, b.instanceVbo);
        GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, initialInst, GL15C.GL_DYNAMIC_DRAW);
        b.instanceVboCap = initialInst;
        GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, 0);

        // Bone texture: width = boneCount*4 (4 RGBA32F texels per mat4), height = N rows.
        b.boneTexWidth = b.boneCount * 4;
        // A row is boneCount * 4 texels wide: 20 bones give 80 texels, one mat4 per four. The
        // texture starts at 256 rows and grows on demand.
        final int initialRows = 256;
        b.boneTex = GL11C.glGenTextures();
        GlStateManager._bindTexture(b.boneTex);
        // Nearest filtering and edge clamping make each fetch return exactly one texel of raw
        // matrix floats. Linear filtering would blend neighbouring matrix columns.
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL12C.GL_CLAMP_TO_EDGE);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_CLAMP_TO_EDGE);
        GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL30C.GL_RGBA32F,
            b.boneTexWidth, initialRows, 0,
            GL11C.GL_RGBA, GL11C.GL_FLOAT, (ByteBuffer) null);
        b.boneTexRows = initialRows;
        GlStateManager._bindTexture(0);

        // VAO wiring.
        b.vao = GL30C.glGenVertexArrays();
        // The VAO records the element buffer binding and each attribute's source buffer. The
        // element buffer must therefore stay bound until the VAO is unbound. Only GL_ARRAY_BUFFER
        // is unbound below, and the VAO does not capture that binding.
        GL30C.glBindVertexArray(b.vao);

        // Bind static mesh VBO + EBO; lay out per-vertex attributes.
        GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, b.vbo);
        GL15C.glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, b.ebo);

        // position : vec3 @ offset 0, divisor 0
        GL20C.glVertexAttribPointer(0, 3, GL11C.GL_FLOAT, false, VERTEX_STRIDE, 0L);
        GL20C.glEnableVertexAttribArray(0);
        GL33C.glVertexAttribDivisor(0, 0);

        // uv : vec2 @ offset 12
        GL20C.glVertexAttribPointer(1, 2, GL11C.GL_FLOAT, false, VERTEX_STRIDE, 12L);
        GL20C.glEnableVertexAttribArray(1);
        GL33C.glVertexAttribDivisor(1, 0);

        // normal : vec3 @ offset 20
        GL20C.glVertexAttribPointer(2, 3, GL11C.GL_FLOAT, false, VERTEX_STRIDE, 20L);
        GL20C.glEnableVertexAttribArray(2);
        GL33C.glVertexAttribDivisor(2, 0);

        // bone index : uint @ offset 32 (integer attrib)
        GL30C.glVertexAttribIPointer(3, 1, GL11C.GL_UNSIGNED_INT, VERTEX_STRIDE, 32L);
        // Attribute 3 is set with glVertexAttribIPointer so its bits reach the shader as an
        // unsigned int; glVertexAttribPointer would convert them to float. Attributes 8 to 10 rely
        // on the same rule.
        GL20C.glEnableVertexAttribArray(3);
        GL33C.glVertexAttribDivisor(3, 0);

        // Bind instance VBO; per-instance attribs with divisor 1.
        GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, b.instanceVbo);

        // model matrix columns : 4 × vec4 at offsets 0, 16, 32, 48
        for (int col = 0; col < 4; col++)
        {
            // A mat4 input spans four consecutive locations, one per column. That takes locations
            // 4 to 7, so the next free location is 8.
            int loc = 4 + col;
            GL20C.glVertexAttribPointer(loc, 4, GL11C.GL_FLOAT, false, INSTANCE_STRIDE, col * 16L);
            GL20C.glEnableVertexAttribArray(loc);
            GL33C.glVertexAttribDivisor(loc, 1);
        }

        // light : uint @ offset 64
        GL30C.glVertexAttribIPointer(8, 1, GL11C.GL_UNSIGNED_INT, INSTANCE_STRIDE, 64L);
        GL20C.glEnableVertexAttribArray(8);
        GL33C.glVertexAttribDivisor(8, 1);

        // color : uint @ offset 68
        GL30C.glVertexAttribIPointer(9, 1, GL11C.GL_UNSIGNED_INT, INSTANCE_STRIDE, 68L);
        GL20C.glEnableVertexAttribArray(9);
        GL33C.glVertexAttribDivisor(9, 1);

        // bone row : uint @ offset 72
        GL30C.glVertexAttribIPointer(10, 1, GL11C.GL_UNSIGNED_INT, INSTANCE_STRIDE, 72L);
        GL20C.glEnableVertexAttribArray(10);
        GL33C.glVertexAttribDivisor(10, 1);

        GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, 0);
        GL30C.glBindVertexArray(0);
    }

    // ---------------------------------------------------------------- helpers

    /** Reusable identity matrix — copied into the bone texture for missing slots. */
    private static final Matrix4f IDENTITY = new Matrix4f();

    /** Extracts bone matrices, consulting the animation bake cache first and writing misses
     *  back to it when army baking is enabled. */
    private static CubicMatrixRenderer extractMatricesFor(FastPathBatch.Submission s)
    {
        if (BBSPerfConfig.ENABLE_ARMY_BAKE && s != null && s.entity != null)
        {
            // The tick is age plus partial tick, rounded: age 40 with transition 0.6 gives 41.
            // bakeRecord, bbstools$cachedFlatFor and the atlas path round the same way, so they
            // hit the same cache entry.
            int tick = Math.round(s.entity.getAge() + s.transition);
            float[] cached = AnimationBakeCache.get(s.entity, tick);
            if (cached != null)
            {
                CubicMatrixRenderer hit = fillExtractorFromCache(s, cached);
                if (hit != null) return hit;
            }
            // Cache miss — run the live extract path, then store the result for this (entity, tick).
            CubicMatrixRenderer ex = extractMatricesForLive(s);
            // Empty extracts are not cached, so the next call for that tick tries live extraction
            // again.
            if (ex != null && ex.matrices != null && !ex.matrices.isEmpty())
                AnimationBakeCache.put(s.entity, tick, AnimationBakeCache.flatten(ex.matrices));
            return ex;
        }
        return extractMatricesForLive(s);
    }

    /** Records the live-extracted palette of a submission into the bake cache. Returns true
     *  when something was stored, false when already cached or extraction produced nothing. */
    public static boolean bakeRecord(FastPathBatch.Submission s)
    {
        if (s == null || s.entity == null) return false;
        int tick = Math.round(s.entity.getAge() + s.transition);
        if (AnimationBakeCache.get(s.entity, tick) != null) return false;
        CubicMatrixRenderer ex = extractMatricesForLive(s);
        if (ex != null && ex.matrices != null && !ex.matrices.isEmpty())
        {
            AnimationBakeCache.put(s.entity, tick, AnimationBakeCache.flatten(ex.matrices));
            return true;
        }
        return false;
    }

    /** Live-extracts a submission's bone matrices as a flat float array, bypassing the cache. */
    public static float[] extractFlat(FastPathBatch.Submission s)
    {
        CubicMatrixRenderer ex = extractMatricesForLive(s);
        if (ex == null || ex.matrices == null || ex.matrices.isEmpty()) return null;
        return AnimationBakeCache.flatten(ex.matrices);
    }

    /** On cache hit, copies the flat palette into the thread's pooled renderer for this model. */
    private static CubicMatrixRenderer fillExtractorFromCache(FastPathBatch.Submission s, float[] cached)
    {
        ModelInstance instance = s.instance;
        if (instance == null || !(instance.model instanceof Model cubic)) return null;

        // Each bone takes 16 floats, so a 320-float palette gives 20 bones.
        int boneCount = cached.length / 16;
        String modelId = instance.id;
        HashMap<String, CubicMatrixRenderer> map = EXTRACTOR_TL.get();
        CubicMatrixRenderer ex = modelId != null ? map.get(modelId) : null;
        if (ex == null)
        {
            ex = new CubicMatrixRenderer(cubic);
            if (modelId != null) map.put(modelId, ex);
        }
        while (ex.matrices.size() < boneCount)
            ex.matrices.add(new Matrix4f());
        float[] tmp = new float[16];
        for (int bi = 0; bi < boneCount; bi++)
        {
            System.arraycopy(cached, bi * 16, tmp, 0, 16);
            ex.matrices.get(bi).set(tmp);
        }
        return ex;
    }

    /** Live extract path: applies the animator pose and collects the bone matrices. */
    private static CubicMatrixRenderer extractMatricesForLive(FastPathBatch.Submission s)
    {
        ModelFormRenderer self = s.renderer;
        if (self == null) return null;

        // The cast goes through Object because the accessor interface is added to
        // ModelFormRenderer by a mixin at runtime, which the compiler cannot see.
        ModelFormRendererAccessor selfA = (ModelFormRendererAccessor) (Object) self;
        ModelInstance instance = s.instance;
        if (instance == null) return null;

        if (instance.model instanceof Model cubic)
        {
            selfA.bbstools$ensureAnimator(s.transition);
            IAnimator animator = selfA.bbstools$getAnimator();
            if (animator == null) return null;

            // The pose is reset first so an earlier pose on this model does not carry over. Then
            // the actions are applied, then the renderer's pose on top.
            CubicMatrixRenderer ex;
            // The model is shared by its instances, so posing and extraction hold its lock.
            synchronized (instance.model)
            {
                instance.model.resetPose();
                animator.applyActions(s.entity, instance, s.transition);
                instance.model.applyPose(selfA.bbstools$getPose());

                PoseStack stack = new PoseStack();
                // Reuse one CubicMatrixRenderer per modelId on the current thread.
                if (BBSPerfConfig.ENABLE_TIER3_POOLS)
                {
                    String modelId = instance.id;
                    HashMap<String, CubicMatrixRenderer> map = EXTRACTOR_TL.get();
                    ex = modelId == null ? null : map.get(modelId);
                    if (ex == null)
                    {
                        ex = new CubicMatrixRenderer(cubic);
                        if (modelId != null) map.put(modelId, ex);
                        BBSPerfConfig.tier3ExtractorFresh++;
                    }
                    else BBSPerfConfig.tier3ExtractorReuses++;
                }
                else
                {
                    ex = new CubicMatrixRenderer(cubic);
                }
                CubicRenderer.processRenderModel(ex, null, stack, cubic);
            }
            return ex;
        }
        return null;
    }

    /** Pack clamped RGBA floats into 0xAARRGGBB for the u32 vertex attribute. */
    private static int packColor(float r, float g, float b, float a)
    {
        int ri = clampUByte(r);
        int gi = clampUByte(g);
        int bi = clampUByte(b);
        int ai = clampUByte(a);
        // Example: r=1, g=0.5, b=0, a=1 give 255, 127, 0, 255, which packs to 0xFFFF7F00.
        return (ai << 24) | (ri << 16) | (gi << 8) | bi;
    }

    private static int clampUByte(float v)
    {
        if (v <= 0f) return 0;
        if (v >= 1f) return 255;
        // The conversion truncates: 0.999 gives 254, and only 1.0 or more gives 255.
        return (int) (v * 255f);
    }

    private static void ensureExtractorPool(int needed)
    {
        // The pools grow to at least double so a slowly rising bucket size does not reallocate on
        // every flush. Old contents are dropped, which is fine because phase A fills every slot
        // before it is read.
        if (EXTRACTOR_POOL.length < needed)
            EXTRACTOR_POOL = new CubicMatrixRenderer[Math.max(needed, EXTRACTOR_POOL.length * 2)];
        if (CACHED_FLAT_POOL.length < needed)
            CACHED_FLAT_POOL = new float[Math.max(needed, CACHED_FLAT_POOL.length * 2)][];
    }

    /** Cached flat palette for the submission's current tick, or null when fast-pack or army
     *  baking is off or nothing is cached. */
    private static float[] bbstools$cachedFlatFor(FastPathBatch.Submission s)
    {
        if (!BBSPerfConfig.ENABLE_TIER2H_FASTPACK) return null;
        if (BBSPerfConfig.ENABLE_ARMY_BAKE && s != null && s.entity != null)
        {
            int tick = Math.round(s.entity.getAge() + s.transition);
            return AnimationBakeCache.get(s.entity, tick);
        }
        return null;
    }

    /** Fills pool slot i with either the cached flat palette or extracted matrices. */
    private static void bbstools$phaseAExtract(FastPathBatch.Submission s, int i)
    {
        float[] cf = bbstools$cachedFlatFor(s);
        // A cached palette wins and skips extraction, leaving this slot's extractor null.
        CubicMatrixRenderer ex = cf != null ? null : extractMatricesFor(s);
        // Pooled renderers are shared per model, so extracted matrices are copied into this slot.
        if (ex != null && ex.matrices != null && !ex.matrices.isEmpty()) { cf = AnimationBakeCache.flatten(ex.matrices); ex = null; }
        CACHED_FLAT_POOL[i] = cf;
        EXTRACTOR_POOL[i] = ex;
    }

    private static long bbstools$sigA = 0L;
    private static long bbstools$sigB = 0L;
    private static boolean bbstools$sigPoseSampled = false;

    /** Hashes world transforms and light of the bucket, plus a sample of cached poses. The
     *  pose is only considered sampled if every sampled submission had a cached palette. */
    private static void bbstools$computeSig(List<FastPathBatch.Submission> list, int n)
    {
        // h1 starts mixed with n, so buckets of different sizes differ from the first term on.
        long h1 = 0x3ffffffffffe5L ^ n;
        long h2 = 1469598103934665603L;
        boolean poseSampled = n > 0;

        // Poses are sampled on every step-th submission. n = 40 gives step 2 (i = 0, 2, 4, ...),
        // and n = 10 gives step 1, so every submission is sampled.
        int step = Math.max(1, n / 16);
        for (int i = 0; i < n; i++)
        {
            FastPathBatch.Submission s = list.get(i);
            Matrix4f w = s.worldMatrix;
            // h1 takes only the translation (m30..m32) and the diagonal (m00, m11, m22) of each
            // world matrix. h2 takes every light value plus the first, middle and last float of
            // each sampled palette.
            h1 = 31L * h1 + Float.floatToRawIntBits(w.m30());
            h1 = 31L * h1 + Float.floatToRawIntBits(w.m31());
            h1 = 31L * h1 + Float.floatToRawIntBits(w.m32());
            h1 = 31L * h1 + Float.floatToRawIntBits(w.m00());
            h1 = 31L * h1 + Float.floatToRawIntBits(w.m11());
            h1 = 31L * h1 + Float.floatToRawIntBits(w.m22());

            h2 = 31L * h2 + s.light;

            // Once a sampled submission has no cached palette, sampling stops for the rest of the
            // bucket and this signature can no longer allow reuse.
            if (poseSampled && (i % step) == 0)
            {
                float[] cf = bbstools$cachedFlatFor(s);
                if (cf == null || cf.length == 0)
                {
                    poseSampled = false;
                }
                else
                {
                    h2 = 31L * h2 + Float.floatToRawIntBits(cf[0]);
                    h2 = 31L * h2 + Float.floatToRawIntBits(cf[cf.length >> 1]);
                    h2 = 31L * h2 + Float.floatToRawIntBits(cf[cf.length - 1]);
                }
            }
        }
        bbstools$sigA = h1;
        bbstools$sigB = h2;
        bbstools$sigPoseSampled = poseSampled;
    }

    private static void bbstools$bindAndDraw(MeshBundle b, List<FastPathBatch.Submission> list, int drawableN, int mode)
    {
        Link texture = list.get(0).form.texture.get();
        if (texture == null) texture = list.get(0).instance.getTexture();
        // The texture is recorded so redrawAllBundles can bind it later without the submission
        // list.
        b.lastTexture = texture;
        bbstools$drawCore(b, texture, drawableN, mode);
    }

    /**
     * GPU time-elapsed query around {@link #redrawAllBundles}, stored in
     * {@link BBSPerfConfig#crowdGpuUs}. Double-buffered and one frame lagged: each frame reads
     * the previous frame's query (only if its result is available) and begins a new one. Only
     * active when {@code ENABLE_GPU_TIMER} is set; disables itself if timer queries fail.
     */
    private static int[] bbstools$gpuQ = null;          // double-buffered query objects
    private static int   bbstools$gpuQi = 0;            // index of the query to begin this frame
    private static final boolean[] bbstools$gpuQIssued = new boolean[2]; // a query was begun for that slot
    private static boolean bbstools$gpuActive = false;  // a query is currently open
    private static boolean bbstools$gpuBroken = false;  // timer queries failed — stop trying

    private static void bbstools$gpuTimerBegin()
    {
        if (!BBSPerfConfig.ENABLE_GPU_TIMER || bbstools$gpuBroken) return;
        try
        {
            if (bbstools$gpuQ == null)
            {
                bbstools$gpuQ = new int[] { GL15C.glGenQueries(), GL15C.glGenQueries() };
                bbstools$gpuQIssued[0] = false;
                bbstools$gpuQIssued[1] = false;
            }
            // Read back the other slot (last frame's query) if its result is ready.
            int prev = 1 - bbstools$gpuQi;
            // The timer reads with a one-frame lag: last frame's query sits in the other slot. A
            // result that is not yet available stays flagged and is checked again later.
            if (bbstools$gpuQIssued[prev])
            {
                int avail = GL15C.glGetQueryObjecti(bbstools$gpuQ[prev], GL15C.GL_QUERY_RESULT_AVAILABLE);
                if (avail != 0)
                {
                    long ns = GL33C.glGetQueryObjecti64(bbstools$gpuQ[prev], GL15C.GL_QUERY_RESULT);
                    // The result is in nanoseconds: 2,500,000 ns is stored as 2500 µs.
                    BBSPerfConfig.crowdGpuUs = ns / 1000L;
                    bbstools$gpuQIssued[prev] = false;
                }
            }
            GL15C.glBeginQuery(GL33C.GL_TIME_ELAPSED, bbstools$gpuQ[bbstools$gpuQi]);
            bbstools$gpuActive = true;
        }
        catch (Throwable t)
        {
            // Nothing in this class clears bbstools$gpuBroken, so the timer stays off after one
            // failure.
            bbstools$gpuBroken = true;
        }
    }

    /** Close the GPU query and swap to the other slot for next frame's read-back. */
    private static void bbstools$gpuTimerEnd()
    {
        if (!bbstools$gpuActive) return;
        try
        {
            GL15C.glEndQuery(GL33C.GL_TIME_ELAPSED);
        }
        catch (Throwable t)
        {
            bbstools$gpuBroken = true;
        }
        finally
        {
            // This runs in finally so the slot flips even when ending the query failed.
            bbstools$gpuQIssued[bbstools$gpuQi] = true;
            bbstools$gpuQi = 1 - bbstools$gpuQi;
            bbstools$gpuActive = false;
        }
    }

    /** Re-issues the last instanced draw of every drawn bundle from its existing GPU data. */
    public static void redrawAllBundles()
    {
        bbstools$gpuTimerBegin();
        for (MeshBundle b : BUNDLES.values())
        {
            // Bundles never drawn, or without a recorded texture, are skipped.
            if (b == null || !b.everDrawn || b.lastDrawableN <= 0 || b.lastTexture == null) continue;
            try
            {
                bbstools$drawCore(b, b.lastTexture, b.lastDrawableN, b.lastDrawMode);
            }
            catch (Throwable ignored)
            {
                // A failing bundle must not stop the others from redrawing.
            }
        }
        bbstools$gpuTimerEnd();
    }

    /**
     * Shared GL draw body: bind bone source (atlas for mode 1, bone texture otherwise) to
     * slot 1 and the model texture to slot 0, set state, draw.
     */
    private static void bbstools$drawCore(MeshBundle b, Link texture, int drawableN, int mode)
    {
        // Slot 1 gets the bone source first and slot 0 is left active, so the model texture bind
        // below lands on unit 0, the unit uSampler0 is set to.
        Tier2hGlZustand.einheit(GL13C.GL_TEXTURE1);
        GlStateManager._bindTexture(mode == 1 ? b.atlasTex : b.boneTex);
        Tier2hGlZustand.einheit(GL13C.GL_TEXTURE0);
        if (texture != null)
        {
            try { BBSModClient.getTextures().bindTexture(texture); }
            catch (Throwable ignored) {}
        }

        // Depth/cull overrides only for this draw; previous state restored afterwards.
        Tier2hGlZustand zustand = new Tier2hGlZustand();
        GL11C.glEnable(GL11C.GL_DEPTH_TEST);
        GL11C.glDepthFunc(GL11C.GL_LEQUAL);
        GL11C.glDepthMask(true);
        GL11C.glDisable(GL11C.GL_CULL_FACE);
        float[] tmp16 = new float[16];
        try
        {
            GL20C.glUseProgram(Tier2hProgramm.nummer());

            // Camera matrices are read on every call, so a replayed draw uses the current view
            // even though its instance data comes from an earlier pack.
            Matrix4f mv = RenderSystem.getModelViewMatrixCopy();
            Matrix4f prj = Projektion.lesen();
            mv.get(tmp16);
            GL20C.glUniformMatrix4fv(Tier2hProgramm.uModelViewMat, false, tmp16);
            prj.get(tmp16);
            GL20C.glUniformMatrix4fv(Tier2hProgramm.uProjMat, false, tmp16);
            if (Tier2hProgramm.uSampler0 >= 0)    GL20C.glUniform1i(Tier2hProgramm.uSampler0, 0);
            if (Tier2hProgramm.uBoneTex >= 0)     GL20C.glUniform1i(Tier2hProgramm.uBoneTex, 1);
            if (Tier2hProgramm.uUseLightmap >= 0) GL20C.glUniform1i(Tier2hProgramm.uUseLightmap, 0);
            // uUseVAT takes the mode directly, 0 or 1.
            if (Tier2hProgramm.uUseVAT >= 0)      GL20C.glUniform1i(Tier2hProgramm.uUseVAT, mode);

            GL30C.glBindVertexArray(b.vao);
            GL31C.glDrawElementsInstanced(
                GL11C.GL_TRIANGLES, b.indexCount, GL11C.GL_UNSIGNED_INT, 0L, drawableN);
        }
        finally
        {
            zustand.zurueck();
            GL20C.glUseProgram(0);
            GL30C.glBindVertexArray(0);
            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, 0);
            GlStateManager._bindTexture(0);
            Tier2hGlZustand.einheit(GL13C.GL_TEXTURE1);
            GlStateManager._bindTexture(0);
        }
    }

    // Bone atlas build + atlas-row draw.

    /** Build the per-bundle RGBA32F bone atlas if missing or stale. Rows are stacked per
     *  group (group * ticksPerGroup + tick); each row holds one mat4 per bone, the same
     *  layout as the palette bone texture. Missing palettes and bones are filled with
     *  identity. */
    private static void bbstools$buildAtlasIfNeeded(MeshBundle b, List<FastPathBatch.Submission> list, int n)
    {
        if (!BBSPerfConfig.ENABLE_TIER2H_VAT) { b.atlasValid = false; return; }
        int maxTick        = AnimationBakeCache.maxTick();
        if (maxTick < 0)   { b.atlasValid = false; return; }
        int ticksPerGroup  = maxTick + 1;
        // A change in bake group count, armyBakeFrames, ticks per group or bucket size gives a new
        // fingerprint and forces a rebuild.
        long fp = (long) AnimationBakeCache.signatureGroups() * 1_000_003L
                ^ BBSPerfConfig.armyBakeFrames * 2_654_435_761L
                ^ ((long) ticksPerGroup << 20)
                ^ ((long) n << 40);
        if (b.atlasValid && fp == b.atlasFingerprint) return; // already built for this snapshot

        // Bucket-local group IDs, so the atlas only stores the rows this bundle draws.
        IdentityHashMap<Object, Integer> groupIdx = new IdentityHashMap<>();
        ArrayList<Object> groups = new ArrayList<>();
        IdentityHashMap<IEntity, Integer> entityBaseRow = new IdentityHashMap<>();
        int cap = Math.min(n, MAX_INSTANCES);
        for (int i = 0; i < cap; i++)
        {
            IEntity e = list.get(i).entity;
            // A single submission without an entity or bake group makes the whole bucket
            // ineligible for the atlas.
            if (e == null) { b.atlasValid = false; b.atlasFingerprint = fp; return; }
            Object g = AnimationBakeCache.groupOf(e);
            if (g == null) { b.atlasValid = false; b.atlasFingerprint = fp; return; }
            Integer gi = groupIdx.get(g);
            if (gi == null) { gi = groups.size(); groupIdx.put(g, gi); groups.add(g); }
            // Rows are group-major. With maxTick 39 there are 40 ticks per group, so group 2 tick
            // 5 sits at row 2 * 40 + 5 = 85.
            entityBaseRow.put(e, gi * ticksPerGroup);
        }
        int numGroups = groups.size();
        long totalRowsL = (long) numGroups * ticksPerGroup;
        int maxTexSize = GL11C.glGetInteger(GL11C.GL_MAX_TEXTURE_SIZE);
        // The row count is the texture height and must fit GL_MAX_TEXTURE_SIZE. For example, 8
        // groups of 600 ticks need 4800 rows, which is over a 4096 limit, so the palette path is
        // used.
        if (numGroups == 0 || totalRowsL > maxTexSize) { b.atlasValid = false; b.atlasFingerprint = fp; BBSPerfConfig.tier2hVatFallbacks++; return; }
        int totalRows = (int) totalRowsL;
        // The width matches the palette bone texture, so an atlas row and a palette row have the
        // same layout.
        int width = b.boneTexWidth;       // bones * 4 (RGBA32F texels per row)
        int floatsPerRow = width * 4;

        // This shares BONE_SCRATCH with the palette path. The atlas upload finishes here before
        // drawBucket can repack into the same buffer.
        ByteBuffer scratch = ensureBoneScratch(totalRows * floatsPerRow * 4);
        scratch.clear();
        FloatBuffer fb = scratch.asFloatBuffer();
        float[] identity = new float[16];
        IDENTITY.get(identity);
        int bonesPerInstance = b.boneCount;
        for (int gi = 0; gi < numGroups; gi++)
        {
            Object g = groups.get(gi);
            int baseRow = gi * ticksPerGroup;
            for (int t = 0; t < ticksPerGroup; t++)
            {
                int rowFloatBase = (baseRow + t) * floatsPerRow;
                float[] pal = AnimationBakeCache.paletteOf(g, t);
                fb.position(rowFloatBase);
                if (pal != null)
                {
                    int avail = pal.length / 16;
                    int copyBones = Math.min(avail, bonesPerInstance);
                    fb.put(pal, 0, copyBones * 16);
                    for (int bi = copyBones; bi < bonesPerInstance; bi++) fb.put(identity);
                }
                else
                {
                    for (int bi = 0; bi < bonesPerInstance; bi++) fb.put(identity);
                }
            }
        }
        // Upload via glTexSubImage2D — re-create the texture storage only on first build / cap grow.
        if (b.atlasTex == 0) b.atlasTex = GL11C.glGenTextures();
        GlStateManager._bindTexture(b.atlasTex);
        // Storage is only reallocated to grow; a smaller atlas is written into the top rows of the
        // existing texture. Filter and wrap parameters belong to the texture object, so setting
        // them once at creation is enough.
        if (totalRows > b.atlasRowsCap || b.atlasRowsCap == 0)
        {
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL12C.GL_CLAMP_TO_EDGE);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_CLAMP_TO_EDGE);
            GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL30C.GL_RGBA32F, width, totalRows, 0,
                GL11C.GL_RGBA, GL11C.GL_FLOAT, (ByteBuffer) null);
            b.atlasRowsCap = totalRows;
        }
        GL11C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, 4);
        GL11C.glPixelStorei(GL11C.GL_UNPACK_ROW_LENGTH, 0);
        GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_ROWS, 0);
        GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_PIXELS, 0);
        // The byte count is width texels * 16 bytes * totalRows, e.g. 80 * 16 * 85 = 108800.
        scratch.position(0).limit(width * totalRows * 16);
        GL11C.glTexSubImage2D(GL11C.GL_TEXTURE_2D, 0, 0, 0, width, totalRows,
            GL11C.GL_RGBA, GL11C.GL_FLOAT, scratch);
        GlStateManager._bindTexture(0);
        b.atlasUsedRows         = totalRows;
        b.atlasTicksPerGroup    = ticksPerGroup;
        b.atlasEntityBaseRow    = entityBaseRow;
        b.atlasValid            = true;
        b.atlasFingerprint      = fp;

        BBSPerfConfig.tier2hVatRebuilds++;
        BBSPerfConfig.tier2hVatAtlasRows = totalRows;
        BBSPerfConfig.tier2hVatGroups    = numGroups;

        LOG.info("[tier2h-vat] atlas rebuilt groups={} ticksPerGroup={} rows={} ({}x{} RGBA32F, {} KB)",
            numGroups, ticksPerGroup, totalRows, width, totalRows, (long) width * totalRows * 16 / 1024);
    }

    /** Atlas version of the per-instance pack. Returns the count drawn, or -1 when the atlas
     *  is stale for one of the submissions (caller falls back to the palette path). */
    private static int bbstools$drawBucketVat(MeshBundle b, List<FastPathBatch.Submission> list, int n, long nowMs)
    {
        int ticksPerGroup = b.atlasTicksPerGroup;
        ByteBuffer iScratch = ensureInstanceScratch(n * INSTANCE_STRIDE);
        iScratch.clear();

        float[] mat4Tmp = new float[16];
        int drawableN = 0;
        for (int i = 0; i < n; i++)
        {
            FastPathBatch.Submission s = list.get(i);
            IEntity e = s.entity;
            // Base rows are looked up by entity identity, so an entity that joined after the last
            // build is not found here.
            Integer baseRow = (e == null) ? null : b.atlasEntityBaseRow.get(e);
            if (baseRow == null)
            {
                // Entity missing from the last atlas build: mark stale so it rebuilds next time.
                b.atlasValid = false;
                // With atlasValid false, the next bbstools$buildAtlasIfNeeded rebuilds whatever
                // the fingerprint is.
                b.atlasFingerprint = -1L;
                return -1;
            }
            int tick = Math.round(s.entity.getAge() + s.transition);
            // Ticks outside the baked range are held at the edge. With 40 ticks per group, tick 57
            // uses tick 39 and a negative tick uses tick 0.
            if (tick < 0) tick = 0; else if (tick >= ticksPerGroup) tick = ticksPerGroup - 1;
            int paletteRow = baseRow + tick;

            // Mat4 pack — same as the palette path, but the bone row is the atlas row.
            Matrix4f world = new Matrix4f(s.worldMatrix);
            world.rotateY(3.1415927f);
            world.get(mat4Tmp);
            int base = drawableN * INSTANCE_STRIDE;
            iScratch.position(base);
            for (int k = 0; k < 16; k++) iScratch.putFloat(mat4Tmp[k]);
            iScratch.putInt(s.light);
            Color formColor = s.form.color.get().copy();
            formColor.mul(s.color);
            Color instColor = new Color().set(s.instance.config.color.get());
            iScratch.putInt(packColor(formColor.r * instColor.r, formColor.g * instColor.g,
                                      formColor.b * instColor.b, formColor.a * instColor.a));
            iScratch.putInt(paletteRow);
            drawableN++;
        }
        // Every loop pass either returns -1 or adds one instance, so 0 here means n was 0.
        if (drawableN == 0) return 0;

        iScratch.position(0).limit(drawableN * INSTANCE_STRIDE);
        int wantedInstBytes = drawableN * INSTANCE_STRIDE;
        if (wantedInstBytes > b.instanceVboCap)
        {
            int newCap = Math.max(wantedInstBytes, b.instanceVboCap * 2);
            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, b.instanceVbo);
            GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, newCap, GL15C.GL_DYNAMIC_DRAW);
            b.instanceVboCap = newCap;
        }
        GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, b.instanceVbo);
        GL15C.glBufferSubData(GL15C.GL_ARRAY_BUFFER, 0L, iScratch);
        GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, 0);

        // Mode 1 binds the atlas on slot 1 and sets uUseVAT to 1.
        bbstools$bindAndDraw(b, list, drawableN, /*mode*/1);
        BBSPerfConfig.tier2hUploadedBytes += wantedInstBytes;
        BBSPerfConfig.tier2hVatDraws++;

        // Cache the draw signature so subsequent idle frames replay before re-packing.
        b.everDrawn      = true;
        b.lastDrawableN  = drawableN;
        b.reuseSigA      = bbstools$sigA;
        b.reuseSigB      = bbstools$sigB;
        b.lastPackMs     = nowMs;
        b.lastDrawMode   = 1;
        return drawableN;
    }

    private static ByteBuffer ensureInstanceScratch(int needed)
    {
        if (INSTANCE_SCRATCH == null || INSTANCE_SCRATCH_CAP < needed)
        {
            int newCap = Math.max(needed, INSTANCE_SCRATCH_CAP * 2);
            // Off-heap buffers must be freed by hand before being replaced. The cap at least
            // doubles, so a 100-byte buffer asked for 150 becomes 200.
            if (INSTANCE_SCRATCH != null) MemoryUtil.memFree(INSTANCE_SCRATCH);
            INSTANCE_SCRATCH = MemoryUtil.memAlloc(newCap).order(ByteOrder.nativeOrder());
            INSTANCE_SCRATCH_CAP = newCap;
        }
        return INSTANCE_SCRATCH;
    }

    private static ByteBuffer ensureBoneScratch(int needed)
    {
        if (BONE_SCRATCH == null || BONE_SCRATCH_CAP < needed)
        {
            int newCap = Math.max(needed, BONE_SCRATCH_CAP * 2);
            if (BONE_SCRATCH != null) MemoryUtil.memFree(BONE_SCRATCH);
            BONE_SCRATCH = MemoryUtil.memAlloc(newCap).order(ByteOrder.nativeOrder());
            BONE_SCRATCH_CAP = newCap;
        }
        return BONE_SCRATCH;
    }

    public static String snapshot()
    {
        long flushes = BBSPerfConfig.tier2hFlushes;
        // Averages are per flush. For example, 2,000,000,000 ns over 1000 flushes is 2.00 ms.
        double avgPhaseAMs = flushes == 0 ? 0.0 : (BBSPerfConfig.tier2hPhaseANsAccum / (double) flushes) / 1_000_000.0;
        double avgPhaseUMs = flushes == 0 ? 0.0 : (BBSPerfConfig.tier2hPhaseUNsAccum / (double) flushes) / 1_000_000.0;
        double avgPhaseGMs = flushes == 0 ? 0.0 : (BBSPerfConfig.tier2hPhaseGNsAccum / (double) flushes) / 1_000_000.0;
        long avgUploadKB = flushes == 0 ? 0 : (BBSPerfConfig.tier2hUploadedBytes / flushes) / 1024L;
        return String.format(
            "flushes=%d buckets=%d fallback=%d subs=%d draws=%d idleReuses=%d vat[on=%s draws=%d rebuilds=%d fallbacks=%d rows=%d groups=%d] " +
            "phaseA=%.2fms phaseU=%.2fms phaseG=%.2fms avgUploadKB=%d disabled=%s failures=%d bundles=%d",
            flushes, BBSPerfConfig.tier2hBucketsProcessed, BBSPerfConfig.tier2hBucketsFallback,
            BBSPerfConfig.tier2hSubmissions, BBSPerfConfig.tier2hInstancedDraws,
            BBSPerfConfig.tier2hIdleReuses,
            BBSPerfConfig.ENABLE_TIER2H_VAT, BBSPerfConfig.tier2hVatDraws,
            BBSPerfConfig.tier2hVatRebuilds, BBSPerfConfig.tier2hVatFallbacks,
            BBSPerfConfig.tier2hVatAtlasRows, BBSPerfConfig.tier2hVatGroups,
            avgPhaseAMs, avgPhaseUMs, avgPhaseGMs, avgUploadKB,
            AUTO_DISABLED, BBSPerfConfig.tier2hFailures, BUNDLES.size()
        );
    }

    public static void resetCounters()
    {
        LOGGED_FIRST_FLUSH = false;
        LOGGED_FIRST_FAILURE = false;
        BBSPerfConfig.tier2hFlushes = 0;
        BBSPerfConfig.tier2hBucketsProcessed = 0;
        BBSPerfConfig.tier2hBucketsFallback = 0;
        BBSPerfConfig.tier2hSubmissions = 0;
        BBSPerfConfig.tier2hInstancedDraws = 0;
        BBSPerfConfig.tier2hPhaseANsAccum = 0;
        BBSPerfConfig.tier2hPhaseUNsAccum = 0;
        BBSPerfConfig.tier2hPhaseGNsAccum = 0;
        BBSPerfConfig.tier2hUploadedBytes = 0;
        BBSPerfConfig.tier2hFailures = 0;
        BBSPerfConfig.tier2hIdleReuses = 0;
        BBSPerfConfig.tier2hVatDraws = 0;
        BBSPerfConfig.tier2hVatRebuilds = 0;
        BBSPerfConfig.tier2hVatFallbacks = 0;
    }
}
