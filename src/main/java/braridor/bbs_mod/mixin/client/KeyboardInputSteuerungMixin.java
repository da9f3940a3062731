/*
 * After KeyboardInput.tick has built its move vector from the keys, a bridge call may return a
 * Vec2 that becomes the movement for that tick.
 */
package braridor.bbs_mod.mixin.client;

import com.norraria.bbstools.client.blender.MixinBruecke;

import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.world.phys.Vec2;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Steuert der Film einen Darsteller, laufen WASD auch bei offener Oberfläche in die Bewegung. */
@Mixin(KeyboardInput.class)
public abstract class KeyboardInputSteuerungMixin extends ClientInput
{
    /**
     * Extending ClientInput gives this mixin the inherited moveVector field. At TAIL the game's
     * own result is already set, so it is overwritten, and any non-Vec2 result keeps it.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void bbs$steuerung(CallbackInfo info)
    {
        if (MixinBruecke.rufe("KeyboardInputSteuerungLogik", "uebernehmen", this) instanceof Vec2 richtung) this.moveVector = richtung;
    }
}
