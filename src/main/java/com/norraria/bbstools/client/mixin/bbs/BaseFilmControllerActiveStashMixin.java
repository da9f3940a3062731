package com.norraria.bbstools.client.mixin.bbs;

import com.norraria.bbstools.client.blender.MixinBruecke;

import braridor.bbs_mod.film.BaseFilmController;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Übergibt den Controller am Anfang von {@code update} an die Stash-Logik,
 * die den aktiven Zustand zur Seite legt.
 */
@Mixin(value = BaseFilmController.class, remap = false)
public abstract class BaseFilmControllerActiveStashMixin {

    /**
     * This runs at HEAD, before any of update's own body, so the stash logic sees the controller
     * in the state update starts from.
     */
    @Inject(method = "update", at = @At("HEAD"), remap = false)
    private void bbstools$stashActive(CallbackInfo ci) {
        MixinBruecke.rufe("BaseFilmControllerActiveStashLogik", "stashActive", this);
    }
}
