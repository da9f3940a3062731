/*
 * Replaces the sky colour that the sky renderer has just extracted with the chroma colour,
 * whenever ChromaHimmelLogik supplies one.
 */
package braridor.bbs_mod.mixin.client;

import com.norraria.blendertransform.ChromaHimmelLogik;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.client.renderer.state.level.SkyRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Setzt die Himmelsfarbe auf die eingestellte Chroma-Farbe, sofern eine gesetzt ist. */
@Mixin(SkyRenderer.class)
public class ChromaHimmelMixin
{
    /**
     * Injected at RETURN so the chroma value replaces the colour extractRenderState computed,
     * instead of being overwritten by it.
     */
    @Inject(method = "extractRenderState", at = @At("RETURN"))
    private void bbs$chromaHimmel(ClientLevel welt, float teilbild, Camera kamera, SkyRenderState zustand, CallbackInfo info)
    {
        Integer farbe = ChromaHimmelLogik.farbeOderNull();
        // A null result means no chroma colour is set, so the game's sky colour stays as computed.
        if (farbe != null) zustand.skyColor = farbe;
    }
}
