package com.norraria.bbstools.client.mixin;

import com.norraria.bbstools.client.blender.MixinBruecke;

import braridor.bbs_mod.forms.renderers.FormRenderingContext;
import braridor.bbs_mod.forms.renderers.ModelFormRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hook: tells the {@code FrakturKontextLogik} (via the bridge {@link MixinBruecke})
 * which {@link FormRenderingContext} is active while {@code ModelFormRenderer.render3D}
 * runs. The context is remembered at HEAD and dropped again at RETURN.
 *
 * {@code require = 0} lets the game still start if the target signature changes.
 */
@Mixin(ModelFormRenderer.class)
public abstract class ModelFormRendererFractureCaptureMixin
{
    @Inject(method = "render3D", at = @At("HEAD"), require = 0)
    private void bbstools$pushFractureContext(FormRenderingContext context, CallbackInfo ci)
    {
        // Every merken here is matched by the ablegen below, so the context is only held while
        // render3D runs.
        MixinBruecke.rufe("FrakturKontextLogik", "merken", context);
    }

    @Inject(method = "render3D", at = @At("RETURN"), require = 0)
    private void bbstools$popFractureContext(FormRenderingContext context, CallbackInfo ci)
    {
        // No context is passed here; only the HEAD call supplies one. If render3D throws, RETURN
        // is not reached and ablegen never runs.
        MixinBruecke.rufe("FrakturKontextLogik", "ablegen");
    }
}
