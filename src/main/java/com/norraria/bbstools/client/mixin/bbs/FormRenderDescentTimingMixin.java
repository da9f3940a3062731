/*
 * Measures only the outermost FormUtilsClient.render(Form, context) call. The entry at depth zero
 * takes a start time from the enter handle, and the exit that brings the depth back to zero passes
 * that start to the exit handle. Depth, start time and both handles are static, so every caller of
 * render shares them. The handles come from FormRenderDescentTimingLogik and are fetched again
 * whenever BBSPerfConfig.bbsRenderHeadNs changes, which the film-controller flush mixin sets at
 * each render start.
 */
package com.norraria.bbstools.client.mixin.bbs;

import com.norraria.bbstools.client.blender.MixinBruecke;
import com.norraria.bbstools.perf.BBSPerfConfig;

import java.lang.invoke.MethodHandle;

import braridor.bbs_mod.forms.FormUtilsClient;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.forms.renderers.FormRenderingContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Timing-Instrument für {@code FormUtilsClient.render(Form, ctx)}: misst den
 * äußersten Render-Descent und meldet Start/Ende über Method-Handles an die
 * Timing-Logik. Die Handles werden einmal pro Render-Frame neu geholt.
 */
@Mixin(value = FormUtilsClient.class, remap = false)
public abstract class FormRenderDescentTimingMixin {

    /**
     * Counts nested render calls. For example, outer then inner entry give depths 1 and 2, the
     * inner exit returns to 1, and only the outer exit, reaching 0, reports.
     */
    private static int bbstools$descDepth = 0;
    private static long bbstools$descStartNs = 0L;

    /**
     * Starts at Long.MIN_VALUE, so the first call fetches handles unless the render-head stamp
     * happens to hold that same value.
     */
    private static long bbstools$griffFrameStamp = Long.MIN_VALUE;
    private static MethodHandle bbstools$enterGriff;
    private static MethodHandle bbstools$exitGriff;

    @Inject(method = "render(Lbraridor/bbs_mod/forms/forms/Form;Lbraridor/bbs_mod/forms/renderers/FormRenderingContext;)V",
            at = @At("HEAD"), remap = false)
    private static void bbstools$descentEnter(Form form, FormRenderingContext context, CallbackInfo ci) {
        bbstools$refreshGriffe();
        if (bbstools$descDepth == 0) {
            // Nur den aeussersten Descent messen — verschachtelte Descents
            // laufen im selben Intervall mit.
            bbstools$descStartNs = bbstools$callEnter();
        }
        bbstools$descDepth++;
    }

    @Inject(method = "render(Lbraridor/bbs_mod/forms/forms/Form;Lbraridor/bbs_mod/forms/renderers/FormRenderingContext;)V",
            at = @At("RETURN"), remap = false)
    private static void bbstools$descentExit(Form form, FormRenderingContext context, CallbackInfo ci) {
        bbstools$refreshGriffe();
        bbstools$descDepth--;
        // An exit at depth 0 would go to -1. This clamps it back to 0, and that exit still
        // reports, using whatever start time was last stored.
        if (bbstools$descDepth <= 0) {
            bbstools$descDepth = 0;
            bbstools$callExit(bbstools$descStartNs);
        }
    }

    private static long bbstools$callEnter() {
        try {
            // Without an enter handle, or if invoking it throws, the start falls back to
            // System.nanoTime(), so an interval is still recorded.
            return bbstools$enterGriff != null ? (long) bbstools$enterGriff.invoke() : System.nanoTime();
        } catch (Throwable ignored) {
            return System.nanoTime();
        }
    }

    private static void bbstools$callExit(long startNs) {
        try {
            // With no exit handle the measured interval is simply dropped.
            if (bbstools$exitGriff != null) bbstools$exitGriff.invoke(startNs);
        } catch (Throwable ignored) {
            // Fehler im Exit-Aufruf werden ignoriert; das Rendern laeuft weiter.
        }
    }

    private static void bbstools$refreshGriffe() {
        long stamp = BBSPerfConfig.bbsRenderHeadNs;
        // Handles are fetched at most once per distinct stamp, which keeps lookups out of every
        // nested render call.
        if (stamp != bbstools$griffFrameStamp) {
            bbstools$griffFrameStamp = stamp;
            bbstools$enterGriff = MixinBruecke.griff(
                    "FormRenderDescentTimingLogik", "enter", 0);
            bbstools$exitGriff = MixinBruecke.griff(
                    "FormRenderDescentTimingLogik", "exit", 1);
        }
    }
}
