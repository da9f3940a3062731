package com.norraria.bbstools.client.mixin;

import com.norraria.bbstools.client.blender.MixinBruecke;

import braridor.bbs_mod.cubic.render.vao.BOBJModelVAO;
import braridor.bbs_mod.ui.framework.elements.utils.StencilMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips {@link BOBJModelVAO#updateMesh(StencilMap)} when the bridge logic
 * reports that the poses have not changed since the last call. The per-VAO
 * state the logic compares against lives in {@code bbs$zustand}.
 */
@Mixin(value = BOBJModelVAO.class, remap = false)
public abstract class BOBJModelVAOPausedCacheMixin
{
    /**
     * Two longs per VAO instance, kept across calls and passed by reference. Only the logic reads
     * or writes them.
     */
    @Unique private final long[] bbs$zustand = new long[2];

    @Inject(method = "updateMesh", at = @At("HEAD"), cancellable = true, remap = false)
    private void bbs$skipWhenPosesUnchanged(StencilMap stencilMap, CallbackInfo ci)
    {
        boolean uebersprungen = MixinBruecke.rufeUndAbbrechen(
            "BOBJModelVAOPausedCacheLogik",
            "skipWhenPosesUnchanged",
            bbs$zustand, stencilMap, (BOBJModelVAO) (Object) this);

        // Cancelling at HEAD skips the whole updateMesh, so the previous mesh stays in use.
        if (uebersprungen) ci.cancel();
    }
}
