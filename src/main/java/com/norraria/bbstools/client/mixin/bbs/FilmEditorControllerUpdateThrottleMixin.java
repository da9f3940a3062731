package com.norraria.bbstools.client.mixin.bbs;

import com.norraria.bbstools.client.blender.MixinBruecke;

import braridor.bbs_mod.ui.film.controller.FilmEditorController;
import braridor.bbs_mod.ui.film.controller.UIFilmController;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Throttle for {@code FilmEditorController.updateEntities}: the throttle logic
 * decides per call whether the update runs or is skipped.
 */
@Mixin(value = FilmEditorController.class, remap = false)
public abstract class FilmEditorControllerUpdateThrottleMixin {

    @Shadow public UIFilmController controller;

    @Shadow public abstract int getTick();

    @Unique private int bbstools$lastAppliedTick = Integer.MIN_VALUE;
    @Unique private long bbstools$lastApplyMs = 0L;

    /**
     * Cancels updateEntities at the HEAD when the throttle logic asks for it.
     */
    @Inject(method = "updateEntities", at = @At("HEAD"), cancellable = true, remap = false)
    private void bbstools$throttleUpdate(int ticks, CallbackInfo ci) {
        // Only this mixin instance is passed, and ticks is not. The throttle logic must read what
        // it needs from the controller itself. A true result skips the entire update.
        if (MixinBruecke.rufeUndAbbrechen("UpdateThrottleLogik", "throttleUpdate", this)) {
            ci.cancel();
        }
    }
}
