/*
 * Forwards two Level events to SpielerAktionenLogik: breaking progress at the start of
 * destroyBlockProgress, and new entities after addFreshEntity.
 */
package com.norraria.bbstools.mixin;

import com.norraria.bbstools.kernel.logik.SpielerAktionenLogik;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Records block breaking progress and the entities that appear during a recording. */
@Mixin(Level.class)
public class LevelMixin
{
    @Inject(method = "destroyBlockProgress", at = @At("HEAD"))
    private void bbstools$abbau(int breakerId, BlockPos pos, int progress, CallbackInfo ci)
    {
        // Every call is passed on, with this level, the breaker id, position and progress, before
        // the original body runs.
        SpielerAktionenLogik.blockAbbauFortschritt(this, breakerId, pos, progress);
    }

    @Inject(method = "addFreshEntity", at = @At("RETURN"))
    private void bbstools$erschienen(Entity entity, CallbackInfoReturnable<Boolean> cir)
    {
        // Only entities the level accepted, where addFreshEntity returned true, are reported.
        if (cir.getReturnValueZ())
        {
            SpielerAktionenLogik.entitaetErschienen(entity);
        }
    }
}
