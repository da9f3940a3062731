/*
 * Wraps the keyboard handler's key press: at its start the action goes to MixinBruecke.rufe as
 * tasteBeginn, and at its end the window handle, key event, action and callback go there as
 * tasteEnde, both under EingabeDurchreichenLogik.
 */
package braridor.bbs_mod.mixin.client;

import com.norraria.bbstools.client.blender.MixinBruecke;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.input.KeyEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Tastendrücke gehen auch bei offener Oberfläche an die Filmkamera. */
@Mixin(KeyboardHandler.class)
public class EingabeDurchreichenMixin
{
    @Inject(method = "keyPress", at = @At("HEAD"))
    private void bbs$tasteBeginn(long fenster, int aktion, KeyEvent ereignis, CallbackInfo info)
    {
        MixinBruecke.rufe("EingabeDurchreichenLogik", "tasteBeginn", aktion);
    }

    /**
     * A TAIL injection runs only at the method's final return, so an early return in keyPress
     * skips tasteEnde even though tasteBeginn already ran.
     */
    @Inject(method = "keyPress", at = @At("TAIL"), cancellable = true)
    private void bbs$tasteEnde(long fenster, int aktion, KeyEvent ereignis, CallbackInfo info)
    {
        MixinBruecke.rufe("EingabeDurchreichenLogik", "tasteEnde", fenster, ereignis, aktion, info);
    }
}
