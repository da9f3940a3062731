/*
 * Skips cloud rendering entirely while ChromaHimmelLogik says the terrain should be hidden.
 */
package braridor.bbs_mod.mixin.client;

import com.norraria.blendertransform.ChromaHimmelLogik;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.renderer.CloudRenderer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CloudRenderer.class)
public class ChromaWolkenMixin
{
    /**
     * Cancelling at HEAD stops render before it draws anything. The injection must be cancellable
     * for info.cancel() to be allowed. When gelaendeVerbergen is false, clouds render normally.
     */
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void bbs$chromaWolken(int farbe, CloudStatus art, float hoehe, int abstand, Vec3 kameraPosition, long zeit, float teilbild, CallbackInfo info)
    {
        if (ChromaHimmelLogik.gelaendeVerbergen()) info.cancel();
    }
}
