package com.norraria.bbstools.client.mixin;

import com.norraria.bbstools.client.blender.MixinBruecke;

import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.buttons.UIButton;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin on the button rendering: replaces the vanilla button skin with our own.
 * {@code require = 0} lets the game start without the hook if the target changes.
 */
@Mixin(value = UIButton.class, remap = false)
public abstract class UIButtonSkinMixin
{
    /**
     * Hook on {@link UIButton#renderSkin(UIContext)} at HEAD - draws the skin via
     * {@code UIButtonSkinLogik#zeichneSkin} and always cancels the vanilla skin.
     */
    @Inject(method = "renderSkin", at = @At("HEAD"), cancellable = true, require = 0)
    private void bbstools$ourSkin(UIContext context, CallbackInfo ci)
    {
        // Passes the button itself and the context. The bridge's return value is ignored.
        MixinBruecke.rufe("UIButtonSkinLogik", "zeichneSkin", (UIButton) (Object) this, context);
        // Cancels on every call, even if the bridge drew nothing or returned null, so the vanilla
        // skin is never drawn while this hook applies.
        ci.cancel();
    }
}
