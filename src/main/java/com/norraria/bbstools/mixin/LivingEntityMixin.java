/*
 * Hooks two LivingEntity methods for the companion's logic classes and keeps no state of its own.
 * When getDimensions returns, MorphTrefferflaecheLogik.trefferflaeche may replace the computed
 * size. At the start of hurtServer, every damage call is handed to
 * SpielerAktionenLogik.schadenZugefuegt.
 */
package com.norraria.bbstools.mixin;

import com.norraria.bbstools.kernel.logik.MorphTrefferflaecheLogik;
import com.norraria.bbstools.kernel.logik.SpielerAktionenLogik;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The hitbox of a morphed entity comes from its form; direct hits by a recorded player are recorded. */
@Mixin(LivingEntity.class)
public class LivingEntityMixin
{
    @Inject(method = "getDimensions", at = @At("RETURN"), cancellable = true)
    private void bbstools$trefferflaeche(Pose pose, CallbackInfoReturnable<EntityDimensions> cir)
    {
        // The logic gets this entity and the vanilla size, and answers with new dimensions or with
        // null to keep the vanilla ones.
        EntityDimensions abmessungen = MorphTrefferflaecheLogik.trefferflaeche(this, cir.getReturnValue());

        if (abmessungen != null)
        {
            cir.setReturnValue(abmessungen);
        }
    }

    @Inject(method = "hurtServer", at = @At("HEAD"))
    private void bbstools$schaden(ServerLevel level, DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir)
    {
        // At HEAD this sees every call before vanilla can reject the damage, with the amount
        // exactly as passed in.
        SpielerAktionenLogik.schadenZugefuegt(source, amount);
    }
}
