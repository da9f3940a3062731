/*
 * Forwards a player's save and load to SpielerFormSpeichernLogik through KernelBruecke.rufe, with
 * the ValueOutput or ValueInput as the argument. Both hooks fire at RETURN, so vanilla has already
 * written or read its own fields.
 */
package com.norraria.bbstools.mixin;

import com.norraria.bbstools.kernel.KernelBruecke;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A player's morph is saved with the player and read back. */
@Mixin(Player.class)
public class PlayerMixin
{
    @Inject(method = "addAdditionalSaveData", at = @At("RETURN"))
    private void bbstools$schreiben(ValueOutput ausgabe, CallbackInfo ci)
    {
        // The target class and method are named only by strings, so a renamed target is not caught
        // when compiling.
        KernelBruecke.rufe("SpielerFormSpeichernLogik", "schreiben", this, ausgabe);
    }

    @Inject(method = "readAdditionalSaveData", at = @At("RETURN"))
    private void bbstools$lesen(ValueInput eingabe, CallbackInfo ci)
    {
        KernelBruecke.rufe("SpielerFormSpeichernLogik", "lesen", this, eingabe);
    }
}
