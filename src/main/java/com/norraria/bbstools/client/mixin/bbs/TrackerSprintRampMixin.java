/*
 * Lets the "TrackerSprintRampLogik"/"vanillaRamp" bridge call decide whether the static
 * TrackerClientClip.updateSprintFov runs at all. The call gets the sprint flag and the tick.
 */
package com.norraria.bbstools.client.mixin.bbs;

import com.norraria.bbstools.client.blender.MixinBruecke;

import braridor.bbs_mod.camera.clips.misc.TrackerClientClip;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TrackerClientClip.class)
public abstract class TrackerSprintRampMixin
{
    @Inject(method = "updateSprintFov", at = @At("HEAD"), cancellable = true)
    private static void bbstools$vanillaRamp(boolean entitySprinting, int tick, CallbackInfo ci)
    {
        // A true result skips the original method; false leaves the update unchanged.
        if (MixinBruecke.rufeUndAbbrechen("TrackerSprintRampLogik", "vanillaRamp", entitySprinting, tick))
        {
            ci.cancel();
        }
    }
}
