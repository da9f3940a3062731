package com.norraria.bbstools.client.mixin;

import com.norraria.bbstools.client.blender.MixinBruecke;

import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.input.UIKeybinds;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds an editor hint to {@link UIKeybinds}' draw phase.
 */
@Mixin(UIKeybinds.class)
public abstract class UIKeybindsHintMixin
{
    /**
     * Hook on {@link UIKeybinds#preRender(UIContext)} at TAIL; the hint is drawn by
     * {@code UiKeybindsHintLogik#drawEditorHint}.
     */
    @Inject(method = "preRender", at = @At("TAIL"))
    private void bbstools$drawEditorHint(UIContext context, CallbackInfo ci)
    {
        // At TAIL of preRender the hint is drawn after UIKeybinds' own pre-render work. The bridge
        // receives the list and the context, and its return value is ignored.
        MixinBruecke.rufe("UiKeybindsHintLogik", "drawEditorHint", (UIKeybinds) (Object) this, context);
    }
}
