package com.norraria.bbstools.client.mixin;

import com.norraria.bbstools.client.blender.MixinBruecke;

import braridor.bbs_mod.film.BaseFilmController;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Invalidates the paused-frame cache whenever the film pause state toggles.
 * The hook fires at the return of {@code togglePause}.
 */
@Mixin(value = BaseFilmController.class, remap = false)
public abstract class BaseFilmControllerPausedCacheMixin
{
    /**
     * RETURN runs after togglePause has finished. The hook cannot cancel, so the toggle always
     * happens.
     */
    @Inject(method = "togglePause", at = @At("RETURN"), remap = false)
    private void bbs$invalidatePausedCacheOnToggle(CallbackInfo ci)
    {
        MixinBruecke.rufe("BaseFilmControllerPausedCacheLogik", "invalidateOnToggle");
    }
}
