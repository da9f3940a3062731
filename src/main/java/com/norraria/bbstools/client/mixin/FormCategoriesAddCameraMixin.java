package com.norraria.bbstools.client.mixin;

import com.norraria.bbstools.client.blender.MixinBruecke;

import braridor.bbs_mod.forms.FormCategories;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands the {@link FormCategories} to
 * {@code FormCategoriesAddCameraLogik.injectCameraIntoExtraCategory} at the
 * end of {@code FormCategories.setup()}; runs TAIL so the original
 * categories get populated first.
 */
@Mixin(value = FormCategories.class, remap = false)
public abstract class FormCategoriesAddCameraMixin
{
    /**
     * TAIL runs after setup has built its categories, so the camera entry goes into an existing
     * list. This happens on every setup call.
     */
    @Inject(method = "setup", at = @At("TAIL"), remap = false)
    private void bbstools$injectCameraIntoExtraCategory(CallbackInfo ci)
    {
        MixinBruecke.rufe("FormCategoriesAddCameraLogik", "injectCameraIntoExtraCategory", (FormCategories) (Object) this);
    }
}
