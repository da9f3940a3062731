package com.norraria.bbstools.client.mixin.bbs;

import com.norraria.bbstools.client.blender.MixinBruecke;
import com.norraria.bbstools.perf.BBSPerfConfig;

import java.lang.invoke.MethodHandle;

import braridor.bbs_mod.forms.renderers.FormRenderingContext;
import braridor.bbs_mod.forms.renderers.ModelFormRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Render-Fast-Path fuer {@link ModelFormRenderer}: am Anfang von
 * {@code render3D} klassifiziert die Logik den Aufruf. Ergebnis ist
 * {@code [abbrechen, instanz, grund]}; Instanz und Grund werden pro Renderer
 * fuer den naechsten Aufruf gemerkt, bei {@code abbrechen == true} entfaellt
 * das Original. Der Logik-Handle wird einmal pro Render-Frame neu geholt.
 */
@Mixin(value = ModelFormRenderer.class, remap = false)
public abstract class ModelFormRendererFastPathMixin {

    /**
     * These hold, per renderer, the logic's instance and reason from the last call, fed back into
     * the next classify call. Both start null.
     */
    @Unique private Object bbstools$cachedInstance;
    @Unique private Object bbstools$cachedReason;

    @Unique private static long bbstools$classifyGriffStamp = Long.MIN_VALUE;
    @Unique private static MethodHandle bbstools$classifyGriff;

    @Inject(method = "render3D(Lbraridor/bbs_mod/forms/renderers/FormRenderingContext;)V", at = @At("HEAD"), cancellable = true, remap = false)
    private void bbstools$fastPathClassify(FormRenderingContext context, CallbackInfo ci)
    {
        bbstools$refreshClassifyGriff();
        // Without a handle the original render3D runs and the cached values stay as they were.
        if (bbstools$classifyGriff == null)
        {
            return;
        }

        try
        {
            ModelFormRenderer self = (ModelFormRenderer) (Object) this;
            // The result is expected to hold at least three elements. Any throw here is caught
            // below, and the original render3D runs.
            Object[] result = (Object[]) bbstools$classifyGriff.invoke(self, context, bbstools$cachedInstance, bbstools$cachedReason);
            bbstools$cachedInstance = result[1];
            bbstools$cachedReason = result[2];
            // Only Boolean.TRUE cancels. Null or any other value lets the original run, but the
            // cached values are still updated.
            if (Boolean.TRUE.equals(result[0]))
            {
                ci.cancel();
            }
        }
        catch (Throwable ignored)
        {
            // Bei Fehlern laeuft das Original-render3D weiter.
        }
    }

    private static void bbstools$refreshClassifyGriff()
    {
        long stamp = BBSPerfConfig.bbsRenderHeadNs;
        if (stamp != bbstools$classifyGriffStamp)
        {
            bbstools$classifyGriffStamp = stamp;
            bbstools$classifyGriff = MixinBruecke.griff(
                    "ModelFormRendererFastPathLogik", "classify", 4);
        }
    }
}
