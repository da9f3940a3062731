/*
 * Hooks the end of BlockItem.placeBlock and passes the placement context and the placed state to
 * SpielerAktionenLogik.blockGesetzt.
 */
package com.norraria.bbstools.mixin;

import com.norraria.bbstools.kernel.logik.SpielerAktionenLogik;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Records the blocks a player places. */
@Mixin(BlockItem.class)
public class BlockItemMixin
{
    @Inject(method = "placeBlock", at = @At("RETURN"))
    private void bbstools$gesetzt(BlockPlaceContext context, BlockState state, CallbackInfoReturnable<Boolean> cir)
    {
        // getReturnValueZ reads the boolean result; a placement that returned false is not
        // reported.
        if (cir.getReturnValueZ())
        {
            SpielerAktionenLogik.blockGesetzt(context, state);
        }
    }
}
