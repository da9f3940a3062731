/*
 * At the end of each UIMorphingPanel constructor, hands the panel to MixinBruecke.rufe under the
 * names "UIMorphingPanelLogik" and "klickZumMorphen".
 */
package com.norraria.bbstools.client.mixin;

import com.norraria.bbstools.client.blender.MixinBruecke;

import braridor.bbs_mod.ui.dashboard.UIDashboard;
import braridor.bbs_mod.ui.morphing.UIMorphingPanel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A pick in the morphing panel's palette morphs at once.
 */
@Mixin(value = UIMorphingPanel.class, remap = false)
public class UIMorphingPanelMixin
{
    @Inject(method = "<init>", at = @At("RETURN"))
    private void bbstools$klickZumMorphen(UIDashboard dashboard, CallbackInfo ci)
    {
        // this is passed uncast; at runtime it is the UIMorphingPanel instance itself.
        MixinBruecke.rufe("UIMorphingPanelLogik", "klickZumMorphen", this);
    }
}
