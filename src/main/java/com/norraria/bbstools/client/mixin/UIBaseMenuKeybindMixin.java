package com.norraria.bbstools.client.mixin;

import com.norraria.bbstools.client.blender.MixinBruecke;

import braridor.bbs_mod.ui.framework.UIBaseMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hook on the {@link UIBaseMenu} constructor (RETURN): hands the freshly built menu
 * to {@code UiBaseMenuKeybindLogik#wireKeybindEditor}.
 */
@Mixin(UIBaseMenu.class)
public abstract class UIBaseMenuKeybindMixin
{
    @Inject(method = "<init>", at = @At("RETURN"))
    private void bbstools$wireKeybindEditor(CallbackInfo ci)
    {
        // At RETURN the constructor body has run, so the logic sees a fully built menu. The double
        // cast lets the mixin pass itself as UIBaseMenu.
        MixinBruecke.rufe("UIBaseMenuKeybindLogik", "wireKeybindEditor", (UIBaseMenu) (Object) this);
    }
}
