package com.norraria.bbstools.client.mixin;

import com.norraria.bbstools.client.blender.MixinBruecke;
import com.norraria.bbstools.client.tracker.SprintFovState;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Live FOV amendment for the tracker sprint mode: a RETURN inject on
 * {@link Camera#calculateFov} that passes the computed FOV to
 * {@code SprintFovTrackerLogik.apply} and returns its result when it gives
 * one back.
 *
 * <p>{@code priority = 3000} makes this injector run after lower-priority
 * mixins on the same method.
 */
@Mixin(value = Camera.class, priority = 3000)
public abstract class GameRendererTrackerSprintFovMixin
{
    @Inject(method = "calculateFov", at = @At("RETURN"), cancellable = true)
    private void bbstools$applyTrackerSprintFov(float partialTick, CallbackInfoReturnable<Float> cir)
    {
        // The computed FOV is widened to double for the logic, together with the manual sprint
        // state and the frame's partial tick.
        Object resultado = MixinBruecke.rufe("SprintFovTrackerLogik", "apply", SprintFovState.MANUAL_SPRINT, Minecraft.getInstance(), partialTick, (double) cir.getReturnValue());

        // Only a Double result replaces the FOV, narrowed back to float. Any other result keeps
        // the value Camera computed.
        if (resultado instanceof Double) cir.setReturnValue((float) ((Double) resultado).doubleValue());
    }
}
