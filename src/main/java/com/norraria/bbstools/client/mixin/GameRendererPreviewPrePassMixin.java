package com.norraria.bbstools.client.mixin;

import com.norraria.bbstools.client.blender.MixinBruecke;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Renders the clip preview viewports at the HEAD of
 * {@link GameRenderer#renderLevel(DeltaTracker)}, before the main level render.
 *
 * <p>The actual logic lives in {@code GameRendererPreviewPrePassLogik}.
 */
@Mixin(GameRenderer.class)
public abstract class GameRendererPreviewPrePassMixin
{
    /**
     * Not cancellable, so the main level render always follows the preview pass. require = 0
     * tolerates a missing target.
     */
    @Inject(method = "renderLevel", at = @At("HEAD"), require = 0)
    private void bbstools$renderClipViewportsBeforeMain(DeltaTracker tickCounter, CallbackInfo ci)
    {
        MixinBruecke.rufe("GameRendererPreviewPrePassLogik", "render", tickCounter);
    }
}
