/*
 * After UIReplaysOverlayPanel.setReplay has run, passes the same replay argument to the
 * "CrowdModeSyncLogik"/"schalterAbgleichen" bridge call and ignores its result.
 */
package com.norraria.bbstools.client.mixin.bbs;

import com.norraria.bbstools.client.blender.MixinBruecke;

import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.ui.film.replays.overlays.UIReplaysOverlayPanel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Syncs the crowd mode toggle after a replay is set on the replays overlay
 * panel.
 */
@Mixin(value = UIReplaysOverlayPanel.class, remap = false)
public abstract class UIReplaysOverlayPanelCrowdSyncMixin
{
    /**
     * TAIL injects only before the method's last return, so a setReplay path that returns earlier
     * skips this call.
     */
    @Inject(method = "setReplay", at = @At("TAIL"), remap = false)
    private void bbstools$syncCrowdModeToggle(Replay replay, CallbackInfo ci)
    {
        MixinBruecke.rufe("CrowdModeSyncLogik", "schalterAbgleichen", replay);
    }
}
