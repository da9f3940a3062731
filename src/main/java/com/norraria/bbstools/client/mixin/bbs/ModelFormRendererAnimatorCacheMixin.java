package com.norraria.bbstools.client.mixin.bbs;

import com.norraria.bbstools.client.blender.MixinBruecke;
import com.norraria.bbstools.perf.BBSPerfConfig;

import java.lang.invoke.MethodHandle;

import braridor.bbs_mod.cubic.ModelInstance;
import braridor.bbs_mod.cubic.animation.IAnimator;
import braridor.bbs_mod.forms.renderers.ModelFormRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Throttles {@code ModelFormRenderer.ensureAnimator(float)}.
 *
 * <p>Without an animator or model the original always runs. On a model change
 * the timestamp is reset and the original runs. For the same model the
 * throttle logic decides, from the current time and the last resolve time,
 * whether the original is cancelled.
 */
@Mixin(value = ModelFormRenderer.class, remap = false)
public abstract class ModelFormRendererAnimatorCacheMixin {

    /** The renderer's animator. */
    @Shadow private IAnimator animator;

    /** Timestamp (epoch ms) of the last resolve that ran through. */
    @Unique private long bbstools$lastResolveMs = 0L;

    /** Last-seen model instance for stale-cache invalidation. */
    @Unique private ModelInstance bbstools$lastSeenModel = null;

    @Shadow public abstract ModelInstance getModel();

    @Inject(method = "ensureAnimator", at = @At("HEAD"), cancellable = true, remap = false)
    private void bbstools$throttleEnsureAnimator(float transition, CallbackInfo ci) {
        // Without an animator the original runs, and neither the model nor the timestamp is
        // recorded.
        if (animator == null) {
            return;
        }
        ModelInstance model = getModel();
        if (model == null) {
            return;
        }
        // This is an identity comparison, so a new ModelInstance object counts as a change. The
        // original always runs on a change.
        if (model != bbstools$lastSeenModel) {
            // Fresh-bind on model change.
            bbstools$lastSeenModel = model;
            bbstools$lastResolveMs = System.currentTimeMillis();
            return;
        }
        // Same model — the throttle logic decides whether to skip the original.
        bbstools$refreshThrottledGriff();
        long now = System.currentTimeMillis();
        // Cancelled calls leave lastResolveMs unchanged, so the interval is measured from the last
        // call that ran through, not from the last attempt.
        if (bbstools$callThrottled(now, bbstools$lastResolveMs)) {
            ci.cancel();
            return;
        }
        bbstools$lastResolveMs = now;
    }

    /**
     * Asks the throttle logic whether the {@code ensureAnimator} body should be
     * skipped; {@code false} if no handle is available or the call fails.
     */
    private static boolean bbstools$callThrottled(long nowMs, long lastResolveMs) {
        // A missing handle or a failing call yields false, so without the logic, ensureAnimator
        // runs unthrottled.
        try {
            return bbstools$throttledGriff != null && (boolean) bbstools$throttledGriff.invoke(nowMs, lastResolveMs);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * This is a static handle shared by all renderers and refetched whenever bbsRenderHeadNs
     * changes. The 2 passed to griff is the argument count it is invoked with.
     */
    @Unique private static long bbstools$throttledGriffStamp = Long.MIN_VALUE;
    @Unique private static MethodHandle bbstools$throttledGriff;

    private static void bbstools$refreshThrottledGriff() {
        long stamp = BBSPerfConfig.bbsRenderHeadNs;
        if (stamp != bbstools$throttledGriffStamp) {
            bbstools$throttledGriffStamp = stamp;
            bbstools$throttledGriff = MixinBruecke.griff(
                    "ModelFormRendererAnimatorCacheLogik", "throttled", 2);
        }
    }
}
