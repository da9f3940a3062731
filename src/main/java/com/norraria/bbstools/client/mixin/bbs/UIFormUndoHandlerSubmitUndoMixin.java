/*
 * Calls "UndoStapelLogik" with "beginne" at the start of UIFormUndoHandler.submitUndo and with
 * "beende" at its return points. All of submitUndo's own work therefore happens between the two
 * calls.
 */
package com.norraria.bbstools.client.mixin.bbs;

import com.norraria.bbstools.client.blender.MixinBruecke;

import braridor.bbs_mod.ui.forms.editors.UIFormUndoHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Brackets BBS's submitUndo() with the begin and end of an undo batch.
 */
@Mixin(value = UIFormUndoHandler.class, remap = false)
public class UIFormUndoHandlerSubmitUndoMixin
{
    @Inject(method = "submitUndo", at = @At("HEAD"))
    private void bbstools$beginUndoBatch(CallbackInfo ci)
    {
        MixinBruecke.rufe("UndoStapelLogik", "beginne");
    }

    /**
     * RETURN injections run only on normal returns, so the two calls stay paired only when
     * submitUndo completes without throwing.
     */
    @Inject(method = "submitUndo", at = @At("RETURN"))
    private void bbstools$endUndoBatch(CallbackInfo ci)
    {
        MixinBruecke.rufe("UndoStapelLogik", "beende");
    }
}
