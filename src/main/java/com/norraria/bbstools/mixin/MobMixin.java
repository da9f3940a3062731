/*
 * Cancels a Mob's tick at its start whenever EditorModeTickSkipLogik.ueberspringen returns true
 * for this entity, so none of the mob's own tick body runs in that tick.
 */
package com.norraria.bbstools.mixin;

import com.norraria.bbstools.kernel.logik.EditorModeTickSkipLogik;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Mobs stand still in editor mode. */
@Mixin(Mob.class)
public class MobMixin
{
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void bbstools$tick(CallbackInfo ci)
    {
        if (EditorModeTickSkipLogik.ueberspringen(this))
        {
            ci.cancel();
        }
    }
}
