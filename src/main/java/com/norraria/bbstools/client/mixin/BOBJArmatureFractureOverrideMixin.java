package com.norraria.bbstools.client.mixin;

import com.norraria.bbstools.client.blender.MixinBruecke;

import braridor.bbs_mod.bobj.BOBJArmature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin an {@link BOBJArmature#setupMatrices()}.
 *
 * <p>Nach der eigenen Berechnung der Matrizen wird die Armature an
 * {@code ArmatureFractureOverrideLogik.applyFractureOverrides} ueber die
 * Bruecke weitergereicht, die die Bruchknochen-Overrides anwendet.
 */
@Mixin(BOBJArmature.class)
public abstract class BOBJArmatureFractureOverrideMixin
{
    /**
     * RETURN applies the overrides on top of the matrices just computed. With require = 0, a
     * missing target leaves the hook out instead of failing the load.
     */
    @Inject(method = "setupMatrices", at = @At("RETURN"), require = 0)
    private void bbstools$applyFractureOverrides(CallbackInfo ci)
    {
        MixinBruecke.rufe("ArmatureFractureOverrideLogik", "applyFractureOverrides", (BOBJArmature) (Object) this);
    }
}
