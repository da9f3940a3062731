/*
 * At the start of UIReplayList.dupeReplay, hands the list to the
 * "UIReplayListBulkDupeCoalesceLogik"/"batchDupe" bridge call. When that call returns true, the
 * original duplication is cancelled; otherwise it runs as usual.
 */
package com.norraria.bbstools.client.mixin.bbs;

import com.norraria.bbstools.client.blender.MixinBruecke;

import braridor.bbs_mod.ui.film.replays.UIReplayList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = UIReplayList.class, remap = false)
public class UIReplayListBulkDupeCoalesceMixin
{
    @Inject(method = "dupeReplay", at = @At("HEAD"), cancellable = true)
    private void bbstools$batchDupe(CallbackInfo ci)
    {
        // Casting through Object turns the mixin's this into the target type, a cast the compiler
        // would otherwise reject.
        UIReplayList self = (UIReplayList) (Object) this;

        if (MixinBruecke.rufeUndAbbrechen("UIReplayListBulkDupeCoalesceLogik", "batchDupe", self))
        {
            ci.cancel();
        }
    }
}
