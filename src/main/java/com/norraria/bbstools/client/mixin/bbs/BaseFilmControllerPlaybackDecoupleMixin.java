package com.norraria.bbstools.client.mixin.bbs;

import com.norraria.bbstools.client.blender.MixinBruecke;

import braridor.bbs_mod.film.BaseFilmController;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets the playback-decouple logic coalesce {@code updateEntities} calls per
 * render frame; the call is cancelled when the logic says so.
 */
@Mixin(value = BaseFilmController.class, remap = false)
public abstract class BaseFilmControllerPlaybackDecoupleMixin {

    @Unique
    private long bbstools$lastUpdateFrameId = -1L;

    /**
     * When the logic returns true, the whole updateEntities body is skipped for this call. Only
     * the controller is passed on, not the ticks argument.
     */
    @Inject(method = "updateEntities(I)V", at = @At("HEAD"), cancellable = true, remap = false)
    private void bbstools$coalescePerFrame(int ticks, CallbackInfo ci) {
        if (MixinBruecke.rufeUndAbbrechen("PlaybackDecoupleLogik", "coalescePerFrame", this)) {
            ci.cancel();
        }
    }
}
