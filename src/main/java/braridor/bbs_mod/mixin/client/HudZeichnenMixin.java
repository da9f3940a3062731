/*
 * Brackets Gui.extractRenderState with a HudZeichnenLogik anfang and ende pair, and skips the
 * whole method when anfang asks for it.
 */
package braridor.bbs_mod.mixin.client;

import com.norraria.bbstools.client.blender.MixinBruecke;

import net.minecraft.client.gui.Gui;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Das HUD entfällt, solange die Kamera eines Films es verbirgt. */
@Mixin(Gui.class)
public class HudZeichnenMixin
{
    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void bbs$anfang(CallbackInfo info)
    {
        if (MixinBruecke.rufeUndAbbrechen("HudZeichnenLogik", "anfang"))
        {
            // Cancelling at the head returns before the RETURN hook below can run. So ende is
            // called here by hand, which keeps each anfang matched by exactly one ende.
            MixinBruecke.rufe("HudZeichnenLogik", "ende");
            info.cancel();
        }
    }

    @Inject(method = "extractRenderState", at = @At("RETURN"))
    private void bbs$ende(CallbackInfo info)
    {
        MixinBruecke.rufe("HudZeichnenLogik", "ende");
    }
}
