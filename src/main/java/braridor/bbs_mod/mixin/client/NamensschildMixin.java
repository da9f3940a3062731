/*
 * Lets NamensschildLogik force EntityRenderer.shouldShowName to false for every entity; otherwise
 * the game decides as usual.
 */
package braridor.bbs_mod.mixin.client;

import com.norraria.bbstools.client.blender.MixinBruecke;

import net.minecraft.client.renderer.entity.EntityRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Namensschilder entfallen, solange ein Film sie unterdrückt. */
@Mixin(EntityRenderer.class)
public class NamensschildMixin
{
    @Inject(method = "shouldShowName", at = @At("HEAD"), cancellable = true)
    private void bbs$namensschild(CallbackInfoReturnable<Boolean> info)
    {
        // Setting a return value at the head ends the method early, so the game's own name checks
        // do not run while suppression is on.
        if (MixinBruecke.rufeUndAbbrechen("NamensschildLogik", "unterdruecken")) info.setReturnValue(false);
    }
}
