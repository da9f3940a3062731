/*
 * Brackets each toggleControl call with two bridge calls that both receive the controller itself:
 * captureBefore at HEAD and autoSnapPov at TAIL, so the logic can compare the control state before
 * and after the toggle.
 */
package com.norraria.bbstools.client.mixin;

import com.norraria.bbstools.client.blender.MixinBruecke;

import braridor.bbs_mod.ui.film.controller.UIFilmController;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Wraps {@code toggleControl}: the logic captures the state before the toggle (HEAD)
 * and snaps the POV afterwards (TAIL).
 */
@Mixin(UIFilmController.class)
public abstract class UIFilmControllerTrackerPovMixin
{
    @Unique private int bbstools$povBeforeTrackerSnap = -1;
    @Unique private boolean bbstools$wasControlling;

    /**
     * HEAD runs before toggleControl changes anything, so the logic sees the old state.
     */
    @Inject(method = "toggleControl", at = @At("HEAD"), remap = false)
    private void bbstools$captureBefore(CallbackInfo ci)
    {
        MixinBruecke.rufe("UiFilmControllerTrackerPovLogik", "captureBefore", (Object) this);
    }

    /**
     * TAIL targets the method's last return, so an earlier return skips autoSnapPov.
     */
    @Inject(method = "toggleControl", at = @At("TAIL"), remap = false)
    private void bbstools$autoSnapPov(CallbackInfo ci)
    {
        MixinBruecke.rufe("UiFilmControllerTrackerPovLogik", "autoSnapPov", (Object) this);
    }
}
