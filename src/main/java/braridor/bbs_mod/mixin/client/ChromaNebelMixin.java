/*
 * Overwrites the computed fog colour with the chroma colour when one is set, so fog matches the
 * chroma sky.
 */
package braridor.bbs_mod.mixin.client;

import com.norraria.blendertransform.ChromaHimmelLogik;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogRenderer;

import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FogRenderer.class)
public class ChromaNebelMixin
{
    /**
     * Runs at RETURN and writes into the Vector4f the method has already filled. The game's
     * computation still runs, but its result is replaced.
     */
    @Inject(method = "computeFogColor", at = @At("RETURN"))
    private void bbs$chromaNebel(Camera kamera, float teilbild, ClientLevel welt, int sichtweite, float dunkelheit, Vector4f farbe, CallbackInfo info)
    {
        Integer chroma = ChromaHimmelLogik.farbeOderNull();
        // kanal is called with shifts 16, 8 and 0 for the red, green and blue components passed to
        // set, and alpha is fixed at 1.
        if (chroma != null) farbe.set(ChromaHimmelLogik.kanal(chroma, 16), ChromaHimmelLogik.kanal(chroma, 8), ChromaHimmelLogik.kanal(chroma, 0), 1f);
    }
}
