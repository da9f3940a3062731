package com.norraria.bbstools.client.mixin;

import com.norraria.bbstools.client.blender.MixinBruecke;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Sprint-FOV erneut anwenden.
 *
 * Am RETURN von {@code Camera.calculateFov} wird das berechnete FOV an die
 * {@code SprintFovLogik} übergeben; liefert sie einen {@link Double}, ersetzt dieser
 * den Rückgabewert. Priorität 2000, damit der Hook nach anderen Mixins läuft.
 */
@Mixin(value = Camera.class, priority = 2000)
public abstract class SprintFOVMixin
{
    @Inject(method = "calculateFov", at = @At("RETURN"), cancellable = true)
    private void bbstools$reapplySprintFov(float tickDelta, CallbackInfoReturnable<Float> info)
    {
        // The FOV already computed by vanilla and by earlier mixins is widened to double for the
        // bridge. The literal true is passed as a fixed flag.
        Object neu = MixinBruecke.rufe("SprintFovLogik", "apply", Minecraft.getInstance(),
                true,
                tickDelta, (double) info.getReturnValue().floatValue());
        // Only a Double replaces the result, and it is narrowed back to float. null or any other
        // type keeps the computed FOV.
        if (neu instanceof Double d) info.setReturnValue(d.floatValue());
    }
}
