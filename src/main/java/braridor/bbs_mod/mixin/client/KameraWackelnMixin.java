/*
 * Passes the yaw and pitch arguments of Camera.setRotation through CameraShakeLogik before the
 * method body reads them, so the camera takes the returned angles.
 */
package braridor.bbs_mod.mixin.client;

import com.norraria.blendertransform.CameraShakeLogik;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Das Kamerawackeln der Fraktur-Effekte kommt auf die Drehung der Kamera. */
@Mixin(Camera.class)
public class KameraWackelnMixin
{
    /**
     * Ordinal 0 picks the first float parameter of setRotation and ordinal 1 below picks the
     * second; swapping them would feed yaw into the pitch logic.
     */
    @ModifyVariable(method = "setRotation", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private float bbs$gieren(float gieren)
    {
        return CameraShakeLogik.yaw(gieren);
    }

    @ModifyVariable(method = "setRotation", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private float bbs$neigen(float neigen)
    {
        return CameraShakeLogik.pitch(neigen);
    }
}
