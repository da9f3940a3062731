package com.norraria.bbstools.client.mixin;

import com.norraria.bbstools.client.blender.MixinBruecke;

import braridor.bbs_mod.ui.forms.editors.utils.UIPickableFormRenderer;
import braridor.bbs_mod.ui.framework.UIContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * LOD bypass for the form editor: LOD is switched off for the duration of
 * {@code renderUserModel} and the previous state is restored afterwards.
 *
 * {@code require = 0}: if the signature changes, the mixin is skipped.
 */
@Mixin(value = UIPickableFormRenderer.class, remap = false)
public abstract class UIPickableFormRendererLodBypassMixin
{
    /**
     * LOD flag as it was before {@code renderUserModel}, restored at RETURN.
     */
    @Unique private boolean bbstools$savedLodFlag;

    /**
     * Whatever lodAus returns is stored as the state to hand back at RETURN.
     */
    @Inject(method = "renderUserModel", at = @At("HEAD"), remap = false, require = 0)
    private void bbstools$disableLodForEditor(UIContext context, CallbackInfo ci)
    {
        // A null answer from the bridge is treated as false
        Object vorher = MixinBruecke.rufe("EditorVorschauLogik", "lodAus");
        // null becomes false, so RETURN then passes false to lodZurueck. A non-null, non-Boolean
        // answer throws ClassCastException.
        this.bbstools$savedLodFlag = vorher != null && (Boolean) vorher;
    }

    /**
     * Hook on {@link UIPickableFormRenderer#renderUserModel(UIContext)} at RETURN -
     * restores the saved LOD flag via {@code EditorVorschauLogik#lodZurueck}.
     */
    @Inject(method = "renderUserModel", at = @At("RETURN"), remap = false, require = 0)
    private void bbstools$restoreLodForEditor(UIContext context, CallbackInfo ci)
    {
        // Runs only on a normal return. If renderUserModel throws, the saved flag is never handed
        // back.
        MixinBruecke.rufe("EditorVorschauLogik", "lodZurueck", this.bbstools$savedLodFlag);
    }
}
