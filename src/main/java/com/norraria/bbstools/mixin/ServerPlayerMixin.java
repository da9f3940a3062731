/*
 * After ServerPlayer.drop returns, passes the player and the item entity that drop produced to
 * SpielerAktionenLogik.gegenstandGeworfen.
 */
package com.norraria.bbstools.mixin;

import com.norraria.bbstools.kernel.logik.SpielerAktionenLogik;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Records the items a player throws. */
@Mixin(ServerPlayer.class)
public class ServerPlayerMixin
{
    @Inject(method = "drop", at = @At("RETURN"))
    private void bbstools$geworfen(ItemStack stack, boolean throwRandomly, boolean retainOwnership, CallbackInfoReturnable<ItemEntity> cir)
    {
        // The value is passed on as drop returned it, with no null check here.
        SpielerAktionenLogik.gegenstandGeworfen(this, cir.getReturnValue());
    }
}
