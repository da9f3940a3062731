/*
 * Hooks the static films repository getter of the UI content type so a bridge call can supply a
 * different repository in its place.
 */
package com.norraria.bbstools.client.mixin;

import com.norraria.bbstools.client.blender.MixinBruecke;

import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.settings.values.core.ValueGroup;
import braridor.bbs_mod.utils.repos.IRepository;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets {@code ContentType.getFilmsRepository()} return the repository supplied
 * by {@code ContentTypeFilmsAllWorldsLogik.forceGlobalEditor}. When the logic
 * returns {@code null}, the original method runs as usual.
 */
@Mixin(targets = "braridor.bbs_mod.ui.ContentType", remap = false)
public class ContentTypeFilmsAllWorldsMixin
{
    /**
     * The handler is static because the target method is static; the callback's wildcard type lets
     * a Film repository be returned.
     */
    @Inject(method = "getFilmsRepository", at = @At("HEAD"), cancellable = true, remap = false)
    private static void bbstools$forceGlobalEditor(CallbackInfoReturnable<IRepository<? extends ValueGroup>> cir)
    {
        // The cast is unchecked, so whatever non-null value the bridge returns is taken as a Film
        // repository.
        IRepository<Film> repo = (IRepository<Film>) MixinBruecke.rufe("ContentTypeFilmsAllWorldsLogik", "forceGlobalEditor");

        // null means no override, and the original getter then runs.
        if (repo != null)
        {
            cir.setReturnValue(repo);
        }
    }
}
