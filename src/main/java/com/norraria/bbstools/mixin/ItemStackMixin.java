/*
 * Passes the context of every ItemStack.useOn call to SpielerAktionenLogik.gegenstandAufBlock.
 */
package com.norraria.bbstools.mixin;

import com.norraria.bbstools.kernel.logik.SpielerAktionenLogik;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Records the items a player uses on blocks. */
@Mixin(ItemStack.class)
public class ItemStackMixin
{
    /**
     * At HEAD and not cancellable, so the report comes before the item's own logic, even for uses
     * that end up doing nothing.
     */
    @Inject(method = "useOn", at = @At("HEAD"))
    private void bbstools$aufBlock(UseOnContext context, CallbackInfoReturnable<InteractionResult> cir)
    {
        SpielerAktionenLogik.gegenstandAufBlock(context);
    }
}
