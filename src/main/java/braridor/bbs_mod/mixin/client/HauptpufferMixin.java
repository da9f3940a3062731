/*
 * While the bridge call SpielRendererLogik filmpuffer yields a RenderTarget, every caller of
 * Minecraft.getMainRenderTarget receives that target instead of the game's own one.
 */
package braridor.bbs_mod.mixin.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.norraria.bbstools.client.blender.MixinBruecke;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Während einer Vorschau oder Aufnahme zeichnet das Spiel in den Puffer des Films. */
@Mixin(Minecraft.class)
public class HauptpufferMixin
{
    @Inject(method = "getMainRenderTarget", at = @At("RETURN"), cancellable = true)
    private void bbs$filmpuffer(CallbackInfoReturnable<RenderTarget> info)
    {
        // This runs after the original method has picked its target. Any result that is not a
        // RenderTarget, null included, leaves that return value as it is.
        if (MixinBruecke.rufe("SpielRendererLogik", "filmpuffer") instanceof RenderTarget puffer) info.setReturnValue(puffer);
    }
}
