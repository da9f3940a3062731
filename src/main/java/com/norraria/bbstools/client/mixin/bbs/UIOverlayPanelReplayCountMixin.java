/*
 * Mixes into every UIOverlayPanel but acts only on instances of UIReplaysOverlayPanel. At the
 * start of their render, it passes the panel twice to the
 * "UIOverlayPanelReplayCountLogik"/"replayCount" bridge call: as the mixin instance and typed as
 * the replays panel. Other overlay panels render untouched.
 */
package com.norraria.bbstools.client.mixin.bbs;

import com.norraria.bbstools.client.blender.MixinBruecke;

import braridor.bbs_mod.ui.film.replays.overlays.UIReplaysOverlayPanel;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlayPanel;
import braridor.bbs_mod.ui.framework.elements.utils.UILabel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands each render of a replays overlay panel to the replay count logic.
 */
@Mixin(value = UIOverlayPanel.class, remap = false)
public abstract class UIOverlayPanelReplayCountMixin
{
    /**
     * Binds to the target's public title label.
     */
    @Shadow
    public UILabel title;

    /**
     * Per-panel count starting at -1, below any list size.
     */
    @Unique
    private int bbstools$lastCount = -1;

    @Inject(method = "render", at = @At("HEAD"), remap = false)
    private void bbstools$replayCount(UIContext context, CallbackInfo ci)
    {
        // The cast through Object is needed because the compiler sees this as the unrelated mixin
        // class.
        if ((Object) this instanceof UIReplaysOverlayPanel rp)
        {
            MixinBruecke.rufe("UIOverlayPanelReplayCountLogik", "replayCount", this, rp);

            return;
        }
    }
}
