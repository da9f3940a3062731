/*
 * Hooks chunk section rendering at its head so bridge logic can cancel the drawing of a layer
 * group.
 */
package com.norraria.bbstools.client.mixin;

import com.norraria.bbstools.client.blender.MixinBruecke;
import com.mojang.blaze3d.textures.GpuSampler;

import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Unterdrückt den Chunk-Durchlauf per {@code ChunkSectionsToRender.renderGroup(..)},
 * wenn {@code EditorModeChunkSkipLogik.shouldSkipChunks} zustimmt. Die Chunks
 * werden dann nur für diesen Frame nicht gerendert.
 */
@Mixin(ChunkSectionsToRender.class)
public abstract class EditorModeChunkSkipMixin
{
    /**
     * Neither the layer group nor the sampler is forwarded, so the decision is the same for every
     * group rendered while it holds. require = 0 lets loading continue if the target is not found.
     */
    @Inject(method = "renderGroup", at = @At("HEAD"), cancellable = true, require = 0)
    public void bbstools$skipChunksInEditorMode(ChunkSectionLayerGroup renderType, GpuSampler textureSampler, CallbackInfo ci)
    {
        boolean ueberspringen = MixinBruecke.rufeUndAbbrechen("EditorModeChunkSkipLogik", "shouldSkipChunks");

        if (ueberspringen)
        {
            // Cancelling this void method skips the group's draw entirely for this call.
            ci.cancel();
        }
    }
}
