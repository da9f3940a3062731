/*
 * Hooks four GameRenderer methods into SpielRendererLogik. View bobbing, hurt tilt and hand
 * rendering can each be skipped. renderLevel is bracketed by start and end calls to both
 * SpielRendererLogik and WeltRendererLogik.
 */
package braridor.bbs_mod.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.norraria.bbstools.client.blender.MixinBruecke;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Der Spiel-Renderer fragt die Filmkamera: Kopfwackeln, Treffer-Neigung, Hand und Welt-Pass. */
@Mixin(GameRenderer.class)
public class SpielRendererMixin
{
    @Inject(method = "bobView", at = @At("HEAD"), cancellable = true)
    private void bbs$kopfwackeln(PoseStack matrizen, float teilTick, CallbackInfo info)
    {
        // The pose stack goes to the bridge. When the bridge reports cancel, the game's bob
        // transform is not applied to that stack.
        if (MixinBruecke.rufeUndAbbrechen("SpielRendererLogik", "kopfwackeln", matrizen)) info.cancel();
    }

    @Inject(method = "bobHurt", at = @At("HEAD"), cancellable = true)
    private void bbs$trefferneigung(PoseStack matrizen, float teilTick, CallbackInfo info)
    {
        if (MixinBruecke.rufeUndAbbrechen("SpielRendererLogik", "trefferneigung", matrizen)) info.cancel();
    }

    @Inject(method = "renderItemInHand", at = @At("HEAD"), cancellable = true)
    private void bbs$handAnfang(CallbackInfo info)
    {
        // When this cancels, the RETURN hook below does not run for that call. So handEnde follows
        // only a handAnfang that let the hand render.
        if (MixinBruecke.rufeUndAbbrechen("SpielRendererLogik", "handAnfang")) info.cancel();
    }

    @Inject(method = "renderItemInHand", at = @At("RETURN"))
    private void bbs$handEnde(CallbackInfo info)
    {
        MixinBruecke.rufe("SpielRendererLogik", "handEnde");
    }

    /** The level pass of the game renderer holds the level renderer's pass. */
    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void bbs$weltAnfang(CallbackInfo info)
    {
        // The game pass opens before the level pass. bbs$weltEnde closes them in reverse order, so
        // the level pass nests inside the game pass.
        MixinBruecke.rufe("SpielRendererLogik", "weltAnfang");
        MixinBruecke.rufe("WeltRendererLogik", "renderAnfang");
    }

    @Inject(method = "renderLevel", at = @At("RETURN"))
    private void bbs$weltEnde(CallbackInfo info)
    {
        MixinBruecke.rufe("WeltRendererLogik", "renderEnde");
        MixinBruecke.rufe("SpielRendererLogik", "weltEnde");
    }
}
