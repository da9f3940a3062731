/*
 * After each UIDashboard constructor finishes, hands the new dashboard to MixinBruecke.rufe under
 * the names "UiDashboardCamPreviewLogik" and "wireCamPreviewOverlay".
 */
package com.norraria.bbstools.client.mixin;

import com.norraria.bbstools.client.blender.MixinBruecke;

import braridor.bbs_mod.ui.dashboard.UIDashboard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Mounts the preview tiles of the active Add-Camera clips into the new dashboard. */
@Mixin(value = UIDashboard.class, remap = false)
public class UIDashboardCamPreviewMixin
{
    @Inject(method = "<init>", at = @At("TAIL"))
    private void bbstools$camPreview(CallbackInfo ci)
    {
        // The cast through Object is needed because at compile time this is the mixin class, not a
        // UIDashboard.
        MixinBruecke.rufe("UiDashboardCamPreviewLogik", "wireCamPreviewOverlay", (UIDashboard) (Object) this);
    }
}
