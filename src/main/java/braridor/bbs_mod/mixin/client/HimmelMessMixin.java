/*
 * Hooks the start of the sky renderer's state extraction and forwards data through MixinBruecke to
 * a logic method addressed by name.
 */
package braridor.bbs_mod.mixin.client;

import com.norraria.bbstools.client.blender.MixinBruecke;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.client.renderer.state.level.SkyRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Gibt Teilbild, Kamera und Himmelszustand vor dem Auslesen des Himmels an die HimmelMessLogik weiter. */
@Mixin(SkyRenderer.class)
public class HimmelMessMixin
{
    /**
     * Runs at HEAD, so the state object is passed before extractRenderState fills it.
     * ChromaHimmelMixin's RETURN hook on the same method changes the colour only afterwards. The
     * level argument is not forwarded.
     */
    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void bbs$himmelGemessen(ClientLevel welt, float teilbild, Camera kamera, SkyRenderState zustand, CallbackInfo info)
    {
        MixinBruecke.rufe("HimmelMessLogik", "himmelGemessen", teilbild, kamera, zustand);
    }
}
