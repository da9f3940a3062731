/*
 * Gives the argument-less "SuspendSaveLogik"/"aussetzen" bridge call a veto over
 * UIDataDashboardPanel.checkPeriodicSave. A true result cancels that call of the periodic save
 * check before its body runs.
 */
package com.norraria.bbstools.client.mixin.bbs;

import com.norraria.bbstools.client.blender.MixinBruecke;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The target is named by string, so this class needs no compile-time reference to it; remap is
 * off, so the name is used as written.
 */
@Mixin(targets = "braridor.bbs_mod.ui.dashboard.panels.UIDataDashboardPanel", remap = false)
public abstract class UIDataDashboardPanelSuspendSaveMixin
{
    @Inject(method = "checkPeriodicSave", at = @At("HEAD"), cancellable = true, remap = false)
    private void bbstools$suspendSaveWhilePlaying(CallbackInfo ci)
    {
        if (MixinBruecke.rufeUndAbbrechen("SuspendSaveLogik", "aussetzen"))
        {
            ci.cancel();
        }
    }
}
