/*
 * Brackets each BaseFilmController render call. At its start the current nanoTime goes into the
 * shared BBSPerfConfig.bbsRenderHeadNs, and at its normal return the flush routine of FlushLogik
 * is run through MixinBruecke.
 */
package com.norraria.bbstools.client.mixin.bbs;

import com.norraria.bbstools.client.blender.MixinBruecke;
import com.norraria.bbstools.perf.BBSPerfConfig;

import braridor.bbs_mod.film.BaseFilmController;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stamps the render-HEAD timestamp and flushes the shared fast-path batch once
 * per film-controller render.
 */
@Mixin(value = BaseFilmController.class, remap = false)
public abstract class BaseFilmControllerFlushMixin {

    @Inject(
            method = "render(Lnet/fabricmc/fabric/api/client/rendering/v1/level/LevelRenderContext;)V",
            at = @At("HEAD"),
            remap = false
    )
    private void bbstools$stampRenderHead(LevelRenderContext context, CallbackInfo ci) {
        // Each render writes a new value here. The descent-timing, animator-cache and fast-path
        // mixins compare this value against their own stamp, so a change makes each of them fetch
        // fresh method handles on its next call.
        BBSPerfConfig.bbsRenderHeadNs = System.nanoTime();
    }

    @Inject(
            method = "render(Lnet/fabricmc/fabric/api/client/rendering/v1/level/LevelRenderContext;)V",
            at = @At("RETURN"),
            remap = false
    )
    private void bbstools$flushFastPathBatch(LevelRenderContext context, CallbackInfo ci) {
        // This runs only at a normal return, so a render that throws skips the flush for that
        // frame.
        MixinBruecke.rufe("FlushLogik", "flush");
    }
}
