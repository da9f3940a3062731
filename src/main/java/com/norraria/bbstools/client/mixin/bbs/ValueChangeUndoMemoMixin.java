/*
 * Takes over ValueChangeUndo.cacheAfter. The undo object and the editor go to the
 * "UndoMemoLogik"/"aufnehmen" bridge call, and the original body is then cancelled.
 */
package com.norraria.bbstools.client.mixin.bbs;

import com.norraria.bbstools.client.blender.MixinBruecke;

import braridor.bbs_mod.ui.film.utils.undo.ValueChangeUndo;
import braridor.bbs_mod.ui.framework.elements.UIElement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces cacheAfter() with the undo memo logic.
 */
@Mixin(value = ValueChangeUndo.class, remap = false)
public class ValueChangeUndoMemoMixin
{
    @Inject(method = "cacheAfter", at = @At("HEAD"), cancellable = true)
    private void bbstools$memoizeCacheAfter(UIElement editor, CallbackInfo ci)
    {
        MixinBruecke.rufe("UndoMemoLogik", "aufnehmen", this, editor);
        // Cancelled whatever the bridge returned, so the original caching does not run while this
        // mixin is applied.
        ci.cancel();
    }
}
