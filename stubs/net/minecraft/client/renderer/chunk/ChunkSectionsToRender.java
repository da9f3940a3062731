// Stand-in for the game's chunk sections collected for one frame (host; not rebuilt).
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.textures.GpuSampler;

public class ChunkSectionsToRender
{
    /** Draws the sections of one layer group; the stand-in has no terrain to draw. */
    public void renderGroup(ChunkSectionLayerGroup group, GpuSampler sampler)
    {}
}
