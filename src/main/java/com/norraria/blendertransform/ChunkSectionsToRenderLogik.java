/*
 * Empties the translucent form queue when the translucent chunk layer group renders.
 */
package com.norraria.blendertransform;

import braridor.bbs_mod.client.BBSRendering;
import braridor.bbs_mod.forms.FormTranslucentQueue;

import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;

public final class ChunkSectionsToRenderLogik
{
    private ChunkSectionsToRenderLogik()
    {}

    public static void renderGroup(ChunkSectionLayerGroup gruppe)
    {
        // During an Iris shadow pass the flush is held back, so queued forms are drawn only in the
        // normal pass.
        if (gruppe == ChunkSectionLayerGroup.TRANSLUCENT && !BBSRendering.isIrisShadowPass())
        {
            FormTranslucentQueue.flush();
        }
    }
}
