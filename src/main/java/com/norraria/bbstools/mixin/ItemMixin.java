/*
 * Calls SpielerAktionenLogik.gegenstandBenutzt at the start of every Item.use call, with the
 * level, player and hand.
 */
package com.norraria.bbstools.mixin;

import com.norraria.bbstools.kernel.logik.SpielerAktionenLogik;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Records the items a player uses in the air. */
@Mixin(Item.class)
public class ItemMixin
{
    /**
     * Injected at HEAD without cancelling, so the report comes before the item acts, whatever the
     * outcome, and use's result is left unchanged.
     */
    @Inject(method = "use", at = @At("HEAD"))
    private void bbstools$benutzt(Level level, Player player, InteractionHand hand, CallbackInfoReturnable<InteractionResult> cir)
    {
        SpielerAktionenLogik.gegenstandBenutzt(level, player, hand);
    }
}
