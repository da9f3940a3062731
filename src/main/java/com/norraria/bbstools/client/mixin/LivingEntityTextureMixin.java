package com.norraria.bbstools.client.mixin;

import com.norraria.bbstools.client.blender.MixinBruecke;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The texture lookup of a living entity's body goes through {@code LivingEntityTextureLogik}, so
 * an entity with a registered ragdoll texture is drawn with it. The state only knows its entity
 * because the extraction puts it there.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityTextureMixin
{
    @Unique
    private static final RenderStateDataKey<LivingEntity> bbstools$WESEN = RenderStateDataKey.create(() -> "bbstools:wesen");

    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;F)V", at = @At("TAIL"))
    private void bbstools$wesenMerken(LivingEntity entity, LivingEntityRenderState state, float partialTick, CallbackInfo info)
    {
        ((FabricRenderState) state).setData(bbstools$WESEN, entity);
    }

    @Redirect(method = "getRenderType", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/LivingEntityRenderer;getTextureLocation(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;)Lnet/minecraft/resources/Identifier;"))
    private Identifier bbstools$textur(LivingEntityRenderer<?, LivingEntityRenderState, ?> renderer, LivingEntityRenderState state)
    {
        Identifier vanilla = renderer.getTextureLocation(state);
        Object textur = MixinBruecke.rufe("LivingEntityTextureLogik", "wähleTextur", ((FabricRenderState) state).getData(bbstools$WESEN), vanilla);

        // Without an answer of the logic the vanilla texture stays.
        return textur instanceof Identifier gewaehlt ? gewaehlt : vanilla;
    }
}
