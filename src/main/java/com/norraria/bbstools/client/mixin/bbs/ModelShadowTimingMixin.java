/*
 * Wraps ModelBlockEntityRenderer.renderShadow with enter and exit calls into two method handles
 * fetched from MixinBruecke. Each injector first refreshes the cached handles and then invokes one
 * of them. A true result from the enter handle cancels the shadow render. The handles and the
 * stamp they were fetched under are static, so all renderer instances share them.
 */
package com.norraria.bbstools.client.mixin.bbs;

import com.norraria.bbstools.client.blender.MixinBruecke;
import com.norraria.bbstools.perf.BBSPerfConfig;
import com.mojang.blaze3d.vertex.PoseStack;

import braridor.bbs_mod.client.renderer.ModelBlockEntityRenderer;

import net.minecraft.client.renderer.SubmitNodeCollector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports entering and leaving ModelBlockEntityRenderer.renderShadow to the
 * shadow timing logic; the enter handle may cancel the shadow render.
 */
@Mixin(value = ModelBlockEntityRenderer.class, remap = false)
public abstract class ModelShadowTimingMixin
{
    // Bridge handles are re-resolved whenever the render frame stamp changes
    private static long bbstools$griffFrameStamp = Long.MIN_VALUE;

    /**
     * Zero-argument handles; when either is null, the matching hook does nothing.
     */
    private static java.lang.invoke.MethodHandle bbstools$enterGriff;
    private static java.lang.invoke.MethodHandle bbstools$exitGriff;

    /**
     * A cancel here returns before any RETURN point of renderShadow, so the exit hook does not run
     * for that call.
     */
    @Inject(method = "renderShadow(Lnet/minecraft/client/renderer/SubmitNodeCollector;Lcom/mojang/blaze3d/vertex/PoseStack;FDDDFFFFF)V", at = @At("HEAD"), cancellable = true, remap = false)
    private static void bbstools$shadowEnter(SubmitNodeCollector provider, PoseStack matrices, float tickDelta, double x, double y, double z, float tx, float ty, float tz, float radius, float opacity, CallbackInfo ci)
    {
        bbstools$refreshGriffe();
        try
        {
            // Any throwable from the handle, including a result that fails the boolean cast, is
            // swallowed, and the shadow then renders normally.
            if (bbstools$enterGriff != null && (boolean) bbstools$enterGriff.invoke()) ci.cancel();
        }
        catch (Throwable t) {}
    }

    @Inject(method = "renderShadow(Lnet/minecraft/client/renderer/SubmitNodeCollector;Lcom/mojang/blaze3d/vertex/PoseStack;FDDDFFFFF)V", at = @At("RETURN"), remap = false)
    private static void bbstools$shadowExit(SubmitNodeCollector provider, PoseStack matrices, float tickDelta, double x, double y, double z, float tx, float ty, float tz, float radius, float opacity, CallbackInfo ci)
    {
        bbstools$refreshGriffe();
        try
        {
            // The exit handle's return value is ignored.
            if (bbstools$exitGriff != null) bbstools$exitGriff.invoke();
        }
        catch (Throwable t) {}
    }

    private static void bbstools$refreshGriffe()
    {
        // Comparison is by exact value. Starting from Long.MIN_VALUE, the first call fetches
        // unless bbsRenderHeadNs also holds that value. Later calls fetch again only when the
        // stamp differs, so many shadows under one stamp share one fetch.
        long stamp = BBSPerfConfig.bbsRenderHeadNs;

        if (stamp != bbstools$griffFrameStamp)
        {
            bbstools$griffFrameStamp = stamp;
            // The trailing 0 matches the zero arguments passed to invoke for both handles.
            bbstools$enterGriff = MixinBruecke.griff("ModelShadowTimingLogik", "enter", 0);
            bbstools$exitGriff = MixinBruecke.griff("ModelShadowTimingLogik", "exit", 0);
        }
    }
}
