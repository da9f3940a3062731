/*
 * Notifies WeltRendererLogik at the start of each LevelRenderer.addSkyPass call; nothing is
 * cancelled, so the game's sky pass still runs.
 */
package braridor.bbs_mod.mixin.client;

import com.norraria.bbstools.client.blender.MixinBruecke;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Der Himmels-Pass des Welt-Renderers (Anfang und Ende des Welt-Passes: {@link SpielRendererMixin}). */
@Mixin(LevelRenderer.class)
public class WeltRendererMixin
{
    @Inject(method = "addSkyPass", at = @At("HEAD"))
    private void bbs$himmelspass(CallbackInfo info)
    {
        MixinBruecke.rufe("WeltRendererLogik", "himmelspass");
    }
}
