/*
 * Reports each use of an item on a block to SpielerAktionenLogik.blockBenutzt at the start of
 * useItemOn, before vanilla works out the interaction result.
 */
package com.norraria.bbstools.mixin;

import com.norraria.bbstools.kernel.logik.SpielerAktionenLogik;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Records a player's right clicks on blocks. */
@Mixin(ServerPlayerGameMode.class)
public class ServerPlayerGameModeMixin
{
    @Inject(method = "useItemOn", at = @At("HEAD"))
    private void bbstools$blockBenutzt(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hitResult, CallbackInfoReturnable<InteractionResult> cir)
    {
        // Only the player, the hit result and the hand are passed on. The hit result carries the
        // clicked block position and face, and the level and stack are left out.
        SpielerAktionenLogik.blockBenutzt(player, hitResult, hand);
    }
}
