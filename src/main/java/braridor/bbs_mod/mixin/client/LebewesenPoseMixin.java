/*
 * Once LivingEntityRenderer has filled a LivingEntityRenderState, that state goes to
 * LivingEntityPoseLogik stempeln before anything renders from it.
 */
package braridor.bbs_mod.mixin.client;

import com.norraria.bbstools.client.blender.MixinBruecke;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Der Renderzustand eines Lebewesens bekommt die Pose der Mob-Form, die gerade gezeichnet wird. */
@Mixin(LivingEntityRenderer.class)
public class LebewesenPoseMixin
{
    /**
     * The full descriptor pins the overload that takes a LivingEntity, its render state and the
     * partial tick. Only the state is passed on; the entity and the tick are unused here.
     */
    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;F)V", at = @At("TAIL"))
    private void bbs$stempeln(LivingEntity entity, LivingEntityRenderState state, float partialTick, CallbackInfo info)
    {
        MixinBruecke.rufe("LivingEntityPoseLogik", "stempeln", state);
    }
}
