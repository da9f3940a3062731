package com.norraria.bbstools.client.mixin;

import com.norraria.bbstools.client.blender.MixinBruecke;

import braridor.bbs_mod.ui.framework.elements.buttons.UIIcon;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hook on every {@link UIIcon} constructor: overrides the default hover/active
 * colors with the theme accent.
 *
 * Defensive {@code require = 0}: if no constructor matches, the mixin is skipped and
 * the vanilla colors stay.
 */
@Mixin(value = UIIcon.class, remap = false)
public abstract class UIIconColorMixin
{
    /**
     * At RETURN of the constructor, sets {@code hoverColor} and {@code activeColor}
     * to the accent if the bridge returns an Integer.
     */
    @Inject(method = "<init>*", at = @At("RETURN"), require = 0)
    private void bbstools$retuneDefaults(CallbackInfo ci)
    {
        // <init>* matches every constructor, so the accent applies however the icon was built.
        Object farbe = MixinBruecke.rufe("OberflaechenFarbenLogik", "iconAkzent");
        if (farbe instanceof Integer wert)
        {
            UIIcon self = (UIIcon) (Object) this;

            // Runs at RETURN, so this overwrites whatever the constructor assigned. A non-Integer
            // answer leaves those values in place.
            self.hoverColor = wert;
            self.activeColor = wert;
        }
    }
}
