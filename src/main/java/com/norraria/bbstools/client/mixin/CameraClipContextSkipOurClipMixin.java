/*
 * Intercepts camera clip application at its head so bridge logic can veto single clips. Only the
 * clip is passed to the decision, not the position being built.
 */
package com.norraria.bbstools.client.mixin;

import com.norraria.bbstools.client.blender.MixinBruecke;

import braridor.bbs_mod.camera.clips.CameraClipContext;
import braridor.bbs_mod.camera.data.Position;
import braridor.bbs_mod.utils.clips.Clip;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Überspringt in {@link CameraClipContext#apply(Clip, Position)} die Clips,
 * für die {@code CameraClipContextSkipLogik.ueberspringen} zustimmt; der
 * Aufruf liefert dann {@code false}.
 */
@Mixin(CameraClipContext.class)
public abstract class CameraClipContextSkipOurClipMixin
{
    @Inject(method = "apply(Lbraridor/bbs_mod/utils/clips/Clip;Lbraridor/bbs_mod/camera/data/Position;)Z", at = @At("HEAD"), cancellable = true, require = 0)
    private void bbstools$skipOurClip(Clip clip, Position position, CallbackInfoReturnable<Boolean> cir)
    {
        // When this is false, nothing is set and the original apply runs unchanged.
        boolean ueberspringen = MixinBruecke.rufeUndAbbrechen("CameraClipContextSkipLogik", "ueberspringen", clip);

        if (ueberspringen)
        {
            // Setting a return value on a cancellable callback ends apply before its body, so the
            // position is left as the caller passed it.
            cir.setReturnValue(false);
        }
    }
}
