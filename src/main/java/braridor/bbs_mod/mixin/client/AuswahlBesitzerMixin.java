/*
 * At the start of every entity tick, hands the entity to MixinBruecke.rufe under the names
 * AuswahlBesitzerLogik and besitzerAktualisieren.
 */
package braridor.bbs_mod.mixin.client;

import com.norraria.bbstools.client.blender.MixinBruecke;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Jede Entität hält ihren Auswahl-Besitzer je Tick aktuell. */
@Mixin(Entity.class)
public class AuswahlBesitzerMixin
{
    @Inject(method = "tick", at = @At("HEAD"))
    private void bbs$besitzer(CallbackInfo info)
    {
        // Here this is the ticking entity itself, because the mixin is merged into Entity.
        MixinBruecke.rufe("AuswahlBesitzerLogik", "besitzerAktualisieren", this);
    }
}
