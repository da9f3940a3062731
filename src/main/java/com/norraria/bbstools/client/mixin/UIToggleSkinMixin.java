package com.norraria.bbstools.client.mixin;

import com.norraria.bbstools.client.blender.MixinBruecke;

import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.buttons.UIToggle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin on the toggle rendering: replaces the vanilla toggle skin with our own,
 * with the same {@code require = 0} defence as {@link UIButtonSkinMixin}.
 */
@Mixin(value = UIToggle.class, remap = false)
public abstract class UIToggleSkinMixin
{
    /**
     * Hook on {@link UIToggle#renderSkin(UIContext)} at HEAD - draws the skin via
     * {@code UiToggleSkinLogik#ourSkin} and always cancels the vanilla skin.
     */
    @Inject(method = "renderSkin", at = @At("HEAD"), cancellable = true, require = 0)
    private void bbstools$ourSkin(UIContext context, CallbackInfo ci)
    {
        // Passes the toggle itself and the context. Whatever rufe returns is discarded.
        MixinBruecke.rufe("UiToggleSkinLogik", "ourSkin", (UIToggle) (Object) this, context);
        // Cancels on every call regardless of the bridge result, so the vanilla toggle skin is
        // never drawn.
        ci.cancel();
    }
}
