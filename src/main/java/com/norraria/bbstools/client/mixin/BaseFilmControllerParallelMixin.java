/*
 * Intercepts the film controller's per-frame setup at its head and offers the whole frame to a
 * parallel implementation through the bridge. The controller's film, its entity map and four of
 * its operations are passed in as functional adapters, so the outside logic can call back into
 * this controller without reaching its protected members itself.
 */
package com.norraria.bbstools.client.mixin;

import com.norraria.bbstools.client.blender.MixinBruecke;
import com.norraria.blendertransform.BaseFilmControllerParallelLogik;

import io.netty.util.collection.IntObjectMap;

import java.util.Map;

import braridor.bbs_mod.film.BaseFilmController;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.entities.IEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands {@link BaseFilmController#startRenderFrame(float)} to a parallel
 * implementation behind the bridge. When that logic reports it handled the
 * frame, the original is cancelled.
 */
@Mixin(value = BaseFilmController.class, remap = false)
public abstract class BaseFilmControllerParallelMixin
{
    /**
     * These shadows only give the injector access to the target's own fields and methods; they add
     * no state of their own.
     */
    @Shadow @Final public Film film;
    @Shadow protected IntObjectMap<IEntity> entities;

    @Shadow protected abstract boolean canUpdate(int tick, Replay replay, IEntity entity, BaseFilmController.UpdateMode mode);
    @Shadow protected abstract float getTransition(IEntity entity, float transition);
    @Shadow public abstract int getTick();
    @Shadow public abstract Map<String, Integer> getActors();

    @Inject(method = "startRenderFrame", at = @At("HEAD"), cancellable = true, remap = false)
    private void bbstools$parallelStartRenderFrame(float transition, CallbackInfo ci)
    {
        // canUpdate is bound to PROPERTIES mode here, so the logic only sees a three-argument
        // form. The other three adapters are method references on this same controller instance.
        boolean doCancel = MixinBruecke.rufeUndAbbrechen(
            "BaseFilmControllerParallelLogik",
            "parallelStartRenderFrame",
            transition, this.film, this.entities,
            (BaseFilmControllerParallelLogik.CanUpdate) (tick, replay, entity)
                -> this.canUpdate(tick, replay, entity, BaseFilmController.UpdateMode.PROPERTIES),
            (BaseFilmControllerParallelLogik.GetTransition) this::getTransition,
            (BaseFilmControllerParallelLogik.GetTick) this::getTick,
            (BaseFilmControllerParallelLogik.GetActors) this::getActors
        );

        // When doCancel is false the original body runs in full, so any work the logic did before
        // returning false is followed by the normal frame setup.
        if (doCancel) ci.cancel();
    }
}
