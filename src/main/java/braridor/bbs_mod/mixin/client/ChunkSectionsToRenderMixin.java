/*
 * Hooks the start of renderGroup with two handlers. One forwards the layer group by name through
 * MixinBruecke to a logic class. The other cancels the group's drawing while terrain is to be
 * hidden.
 */
package braridor.bbs_mod.mixin.client;

import com.norraria.bbstools.client.blender.MixinBruecke;
import com.norraria.blendertransform.ChromaHimmelLogik;
import com.mojang.blaze3d.textures.GpuSampler;

import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Meldet jede gezeichnete Chunk-Gruppe an die ChunkSectionsToRenderLogik weiter und lässt das
 * Zeichnen des Geländes ganz aus, solange es verborgen werden soll.
 */
@Mixin(ChunkSectionsToRender.class)
public class ChunkSectionsToRenderMixin
{
    /**
     * This handler is not cancellable and passes on only the group, not the sampler. Both handlers
     * target HEAD of the same method.
     */
    @Inject(method = "renderGroup", at = @At("HEAD"))
    public void onRenderGroup(ChunkSectionLayerGroup gruppe, GpuSampler abtaster, CallbackInfo info)
    {
        // The target class and method are given as strings, so they must match the names that
        // MixinBruecke resolves.
        MixinBruecke.rufe("ChunkSectionsToRenderLogik", "renderGroup", gruppe);
    }

    /**
     * Kept as a separate cancellable handler. When it cancels, the chunk group is not drawn at
     * all.
     */
    @Inject(method = "renderGroup", at = @At("HEAD"), cancellable = true)
    public void bbs$gelaendeVerbergen(ChunkSectionLayerGroup gruppe, GpuSampler abtaster, CallbackInfo info)
    {
        if (ChromaHimmelLogik.gelaendeVerbergen()) info.cancel();
    }
}
