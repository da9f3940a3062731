/*
 * Replaces the indexOf call in UIReplaysEditor.collectUndoData with the
 * "UIReplaysEditorUndoFastIndexLogik"/"fastReferenceIndexOf" bridge call.
 */
package com.norraria.bbstools.client.mixin.bbs;

import com.norraria.bbstools.client.blender.MixinBruecke;

import java.util.List;

import braridor.bbs_mod.ui.film.replays.UIReplaysEditor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Routes the List.indexOf lookup in collectUndoData() through the bridge
 * logic.
 */
@Mixin(value = UIReplaysEditor.class, remap = false)
public class UIReplaysEditorUndoFastIndexMixin
{
    @Redirect(method = "collectUndoData", at = @At(value = "INVOKE", target = "Ljava/util/List;indexOf(Ljava/lang/Object;)I"))
    private int bbstools$fastReferenceIndexOf(List<?> list, Object self)
    {
        Object ergebnis = MixinBruecke.rufe("UIReplaysEditorUndoFastIndexLogik", "fastReferenceIndexOf", list, self);

        // Any non-Integer result, null included, yields -1. In that case collectUndoData sees the
        // element as absent, and the list is not searched again.
        return ergebnis instanceof Integer i ? i : -1;
    }
}
