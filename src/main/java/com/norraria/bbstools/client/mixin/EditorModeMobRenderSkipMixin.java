/*
 * Hooks the entity render dispatcher's visibility check so bridge logic can hide individual
 * entities from rendering.
 */
package com.norraria.bbstools.client.mixin;

import com.norraria.bbstools.client.blender.MixinBruecke;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes {@code EntityRenderDispatcher.shouldRender(..)} return false for
 * entities that {@code EditorModeMobRenderSkipLogik.ueberspringen} wants to
 * skip; otherwise the method behaves as usual.
 */
@Mixin(EntityRenderDispatcher.class)
public abstract class EditorModeMobRenderSkipMixin
{
    /**
     * Only the entity is forwarded; the frustum and camera coordinates play no part in the
     * decision.
     */
    @Inject(method = "shouldRender", at = @At("HEAD"), cancellable = true)
    private void bbstools$skipMobRenderInEditorMode(Entity entity, Frustum frustum, double camX, double camY, double camZ, CallbackInfoReturnable<Boolean> cir)
    {
        boolean ueberspringen = MixinBruecke.rufeUndAbbrechen("EditorModeMobRenderSkipLogik", "ueberspringen", entity);

        // Returning false here also skips the original frustum and distance checks. When the logic
        // declines, the original check runs unchanged.
        if (ueberspringen)
        {
            cir.setReturnValue(false);
        }
    }
}
