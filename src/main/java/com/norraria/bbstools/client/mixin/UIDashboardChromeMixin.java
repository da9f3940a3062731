package com.norraria.bbstools.client.mixin;

import com.norraria.bbstools.client.blender.MixinBruecke;

import braridor.bbs_mod.ui.dashboard.UIDashboard;
import braridor.bbs_mod.ui.dashboard.panels.UIDashboardPanels;
import braridor.bbs_mod.ui.framework.UIBaseMenu;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin on {@link UIDashboard}'s constructor: once the constructor has finished,
 * the dashboard and its {@code main} element are handed to
 * {@code UiDashboardChromeLogik#injectChrome}.
 */
@Mixin(value = UIDashboard.class, remap = false)
public abstract class UIDashboardChromeMixin extends UIBaseMenu
{
    private static final Logger BBSTOOLS$LOG =
            LoggerFactory.getLogger("bbstools/dashboard-chrome");

    @Shadow @Final private UIDashboardPanels panels;

    /**
     * Hook on the {@link UIDashboard} constructor at TAIL, so the whole constructor
     * body has run before the chrome is injected.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void bbstools$injectChrome(CallbackInfo ci)
    {
        // TAIL targets only the final return, so the chrome is injected once, after all
        // constructor code. main is an inherited field, readable because this class extends
        // UIBaseMenu. Both values are passed as Object.
        MixinBruecke.rufe("UiDashboardChromeLogik", "injectChrome",
                (Object) this, (Object) main);
    }
}
