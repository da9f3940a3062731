/*
 * Before each Position.apply, hands the position and the camera to the bridge's
 * "PositionFovLogik"/"applySprintFov" call. The result is ignored, and apply then runs as usual
 * because the injector is not cancellable.
 */
package com.norraria.bbstools.client.mixin.bbs;

import com.norraria.bbstools.client.blender.MixinBruecke;

import braridor.bbs_mod.camera.Camera;
import braridor.bbs_mod.camera.data.Position;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Forwards Position.apply() to the sprint-FOV logic through MixinBruecke.
 */
@Mixin(Position.class)
public abstract class PositionFovMixin
{
    private static int bbstools$logCount = 0;

    @Inject(method = "apply", at = @At("HEAD"))
    private void bbstools$applySprintFov(Camera camera, CallbackInfo ci)
    {
        // This is the Position instance being applied.
        MixinBruecke.rufe("PositionFovLogik", "applySprintFov", this, camera);
    }
}
