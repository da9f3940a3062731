/*
 * Lets a film override Level.getDayTime and Level.getRainLevel. Each hook runs after the game's
 * value is computed and replaces it only when its bridge call returns a Long or a Float.
 */
package braridor.bbs_mod.mixin.client;

import com.norraria.bbstools.client.blender.MixinBruecke;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Tageszeit und Regen, wie ein Film sie vorgibt. */
@Mixin(Level.class)
public class WeltUeberschreibungMixin
{
    @Inject(method = "getDayTime", at = @At("RETURN"), cancellable = true)
    private void bbs$tageszeit(CallbackInfoReturnable<Long> info)
    {
        if (MixinBruecke.rufe("WeltUeberschreibungLogik", "tageszeit") instanceof Long zeit) info.setReturnValue(zeit);
    }

    @Inject(method = "getRainLevel", at = @At("RETURN"), cancellable = true)
    private void bbs$regenpegel(float teilTick, CallbackInfoReturnable<Float> info)
    {
        // The partial tick is not forwarded, so an override gives the same rain level at every
        // point within a tick.
        if (MixinBruecke.rufe("WetterUeberschreibungLogik", "regenpegel") instanceof Float pegel) info.setReturnValue(pegel);
    }
}
