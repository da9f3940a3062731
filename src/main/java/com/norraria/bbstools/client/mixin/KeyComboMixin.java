package com.norraria.bbstools.client.mixin;

import com.norraria.bbstools.client.blender.MixinBruecke;

import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.utils.keys.KeyCombo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mirrors every newly constructed {@link KeyCombo} through
 * {@code EditorVorschauLogik.kuerzelSpiegeln}. Logic lives in the bridge;
 * this class is a thin forwarder.
 */
@Mixin(KeyCombo.class)
public abstract class KeyComboMixin
{
    /**
     * Runs at the return of the {@code (String, IKey, int...)} constructor.
     */
    @Inject(method = "<init>(Ljava/lang/String;Lbraridor/bbs_mod/l10n/keys/IKey;[I)V", at = @At("RETURN"), require = 1)
    private void bbstools$mirrorRegister(String id, IKey label, int[] keys, CallbackInfo ci)
    {
        // Runs after the constructor body, so id, label and keys are already set. With require =
        // 1, loading fails if this constructor signature is not found.
        MixinBruecke.rufe("EditorVorschauLogik", "kuerzelSpiegeln", this);
    }
}
