/*
 * Times FilmEditorController.updateEntities. The "head" routine of UpdateTimerLogik runs at method
 * entry and "rueckkehr" runs at each normal return, each receiving the controller itself.
 */
package com.norraria.bbstools.client.mixin.bbs;

import com.norraria.bbstools.client.blender.MixinBruecke;

import braridor.bbs_mod.ui.film.controller.FilmEditorController;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Zeitmessung für {@code updateEntities}: ruft die Timer-Logik am Anfang und
 * am Ende der Methode.
 */
@Mixin(value = FilmEditorController.class, remap = false)
public abstract class FilmEditorControllerUpdateTimerMixin {

    /**
     * Starts at 0 and is never written in this class.
     */
    @Unique private long bbstools$updTimerT0 = 0L;

    @Inject(method = "updateEntities", at = @At("HEAD"), remap = false)
    private void bbstools$updTimerHead(int ticks, CallbackInfo ci) {
        MixinBruecke.rufe("UpdateTimerLogik", "head", this);
    }

    @Inject(method = "updateEntities", at = @At("RETURN"), remap = false)
    private void bbstools$updTimerReturn(int ticks, CallbackInfo ci) {
        // RETURN injections do not fire when updateEntities throws, so in that case "head" runs
        // without a matching "rueckkehr".
        MixinBruecke.rufe("UpdateTimerLogik", "rueckkehr", this);
    }
}
