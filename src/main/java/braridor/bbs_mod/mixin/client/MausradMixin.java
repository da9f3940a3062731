/*
 * Forwards each MouseHandler.onScroll event to EingabeDurchreichenLogik and does not stop the
 * game's own scroll handling.
 */
package braridor.bbs_mod.mixin.client;

import com.norraria.bbstools.client.blender.MixinBruecke;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Das Mausrad geht auch an die Filmkamera. */
@Mixin(MouseHandler.class)
public class MausradMixin
{
    @Inject(method = "onScroll", at = @At("HEAD"))
    private void bbs$scrollen(long fenster, double waagerecht, double senkrecht, CallbackInfo info)
    {
        // Only the window handle and the vertical offset are passed; the horizontal offset is
        // dropped.
        MixinBruecke.rufe("EingabeDurchreichenLogik", "scrollen", fenster, senkrecht);
    }
}
