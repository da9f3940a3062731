package com.norraria.blendertransform;

import com.norraria.bbstools.client.bbs.fastpath.CrowdRouter;
import com.norraria.bbstools.client.bbs.fastpath.FastPathBatch;
import com.norraria.bbstools.perf.BBSPerfConfig;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.cubic.ModelInstance;
import braridor.bbs_mod.film.BaseFilmController;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.forms.forms.ModelForm;
import braridor.bbs_mod.forms.renderers.FormRenderType;
import braridor.bbs_mod.forms.renderers.FormRenderingContext;
import braridor.bbs_mod.forms.renderers.ModelFormRenderer;
import braridor.bbs_mod.utils.VideoRecorder;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Entscheidet, ob eine Modell-Form ueber den Fast-Path gezeichnet wird; die Gruende liefert der CrowdRouter. */
public final class ModelFormRendererFastPathLogik {
    private ModelFormRendererFastPathLogik() {}

    // Diagnose: meldet den ersten Hook-Aufruf und den ersten Fehler je Sitzung.

    private static final Logger LOG = LoggerFactory.getLogger("bbstools/fast-path/hook");

    private static volatile boolean DIAG_HOOK_FIRED = false;

    private static volatile boolean DIAG_THREW = false;

    /**
     * Returns {cancel, cached instance, cached reason}. The caller stores the last two back so the
     * next call can reuse the classification.
     */
    public static Object[] classify(
        ModelFormRenderer self,
        FormRenderingContext context,
        ModelInstance cachedInstance,
        CrowdRouter.Reason cachedReason
    ) {
        // Default result: render normally and leave the caller's cache as it was.
        Object[] noCancel = new Object[] { Boolean.FALSE, cachedInstance, cachedReason };
        // While a video is being recorded the fast-path stays off and the normal
        // render path is used.
        try {
            // A failure while querying the recorder is ignored and treated as not recording.
            VideoRecorder vr = BBSModClient.getVideoRecorder();
            if (vr != null && vr.isRecording()) {
                return noCancel;
            }
        } catch (Throwable ignored) {}

        // Only entity renders are candidates; a null context also falls back to normal rendering.
        if (context == null || context.type != FormRenderType.ENTITY) {
            return noCancel;
        }

        // Gates, cheapest-first:
        //   1. Threshold: only fire when the live replay count reaches ARMY_REPLAY_THRESHOLD.
        //   2. Selection skip: don't take over the entity currently being edited.
        //   3. Reason 'accepted' from the CrowdRouter.
        if (BBSPerfConfig.liveReplayCount < BBSPerfConfig.ARMY_REPLAY_THRESHOLD) {
            return noCancel;
        }
        if (BBSPerfConfig.ENABLE_EDIT_LIVE
            && context.entity != null
            && context.entity == BBSPerfConfig.currentEntityRef) {
            BBSPerfConfig.editLiveSelectedSkips++;
            return noCancel;
        }

        // Logs once, on the first call that gets past all gates.
        if (!DIAG_HOOK_FIRED) {
            DIAG_HOOK_FIRED = true;
            LOG.info(
                "[fast-path/hook] FIRST FIRE — context={} entity={} stack={}",
                "ok",
                context.entity == null ? "null" : context.entity.getClass().getSimpleName(),
                context.stack == null ? "null" : "ok"
            );
        }

        // From here on, any Throwable falls back to noCancel, so a failing router or batch leaves
        // the normal render in place.
        try {
        // Downcast: fast-path only handles ModelForm-with-ModelInstance.
        Form form = self.getForm();
        if (!(form instanceof ModelForm modelForm)) {
            return noCancel;
        }
        ModelInstance instance = self.getModel();
        // Same instance + non-null cached reason → reuse.
        // Skip the cache when stencilMap != null (selection/picker pass).
        boolean normalPass = (context.stencilMap == null);
        // Start from the caller's cache; it changes only when a normal pass classifies afresh.
        ModelInstance newCachedInstance = cachedInstance;
        CrowdRouter.Reason newCachedReason = cachedReason;
        CrowdRouter.Reason reason;
        if (normalPass && instance == cachedInstance && cachedReason != null) {
            reason = cachedReason;
        } else {
            reason = CrowdRouter.classify(modelForm, instance, context);
            CrowdRouter.logOnceForReason(reason, "instance.id=" + (instance == null ? "null" : instance.id));
            // Cache update only in the normal pass, regardless of accepted/refused.
            if (normalPass) {
                newCachedInstance = instance;
                newCachedReason = reason;
            }
        }

        // A refusal still returns the updated cache, so the same instance is not reclassified on
        // the next call.
        if (reason != CrowdRouter.Reason.ACCEPTED) {
            // Skip this mob; it renders normally.
            return new Object[] { Boolean.FALSE, newCachedInstance, newCachedReason };
        }

        CrowdRouter.logFirstAccept(modelForm, instance);

        // Capture world transform at call time.
        Matrix4f worldMatrix = context.stack == null
            ? new Matrix4f()
            : new Matrix4f(context.stack.last().pose());

        // Diagnostic only: worldMatrix is read, not changed. A null pose stack gives an identity
        // matrix here.
        if (BBSPerfConfig.RENDER_LOOP_BYPASS_COMPARE) {
            compareBypassMatrix(context, worldMatrix);
        }

        // The matrix is a copy of the current pose, so later pushes and pops on the stack do not
        // alter the submission.
        FastPathBatch.Submission sub = new FastPathBatch.Submission(
            self,
            context.entity,
            instance,
            modelForm,
            worldMatrix,
            context.light,
            context.overlay,
            context.color,
            context.getTransition(),
            context.renderEquipment
        );
        FastPathBatch.submit(sub);

        // When ENABLE_FAST_PATH_RENDER is on, the normal render is cancelled; otherwise
        // it still runs after the submission.
        boolean cancel = false;
        if (BBSPerfConfig.ENABLE_FAST_PATH_RENDER) {
            BBSPerfConfig.fastPathCancellations++;
            cancel = true;
        }
        return new Object[] { cancel, newCachedInstance, newCachedReason };
        } catch (Throwable t) {
            // Anything thrown inside the router/submit path → log once per session
            // and fall back so mobs render normally.
            if (!DIAG_THREW) {
                DIAG_THREW = true;
                LOG.warn("[fast-path/hook] classify threw: {}", t.toString(), t);
            }
            return noCancel;
        }
    }

    /** Compares the captured world matrix with the one BaseFilmController computes for the
        entity and logs the largest difference at most every 5 seconds. */
    private static final float[] CMP_A = new float[16];
    private static final float[] CMP_B = new float[16];
    private static long cmpLastLogMs = 0L;
    /**
     * The candidate uses the main camera position and the same partial tick as the captured
     * matrix.
     */
    private static void compareBypassMatrix(FormRenderingContext context, Matrix4f captured) {
        // Any failure here just skips the comparison; rendering is unaffected.
        try {
            if (context.entity == null) return;
            Camera cam = Minecraft.getInstance()
                .gameRenderer.mainCamera();
            if (cam == null) return;
            double cx = cam.position().x, cy = cam.position().y, cz = cam.position().z;
            Matrix4f candidate = BaseFilmController.getMatrixForRenderWithRotation(
                context.entity, cx, cy, cz, context.getTransition());

            // CMP_A and CMP_B are shared static scratch arrays, so this must not run concurrently.
            captured.get(CMP_A);
            candidate.get(CMP_B);

            // Largest absolute difference over all 16 elements; anything above 0.001 counts as a
            // mismatch.
            float maxd = 0f;
            for (int i = 0; i < 16; i++) {
                float d = Math.abs(CMP_A[i] - CMP_B[i]);
                if (d > maxd) maxd = d;
            }
            BBSPerfConfig.bypassCompareCount++;
            if (maxd > BBSPerfConfig.bypassCompareMaxDelta) BBSPerfConfig.bypassCompareMaxDelta = maxd;
            if (maxd > 0.001f) BBSPerfConfig.bypassCompareMismatches++;

            // At most one log line per 5000 ms. cmpLastLogMs starts at 0, so the first comparison
            // always logs.
            long now = System.currentTimeMillis();
            if (now - cmpLastLogMs > 5000L) {
                cmpLastLogMs = now;
                // Elements 12 to 14 are the translation in JOML's column-major layout.
                LOG.info("[bypass-compare] maxDelta={} capturedT=({},{},{}) candidateT=({},{},{})",
                    maxd, CMP_A[12], CMP_A[13], CMP_A[14], CMP_B[12], CMP_B[13], CMP_B[14]);
            }
        } catch (Throwable ignored) {}
    }
}
