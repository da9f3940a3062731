// Stand-in for the game's base of GPU textures known by id (host; not rebuilt).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

/**
 * Holds a GPU texture, its view and a sampler; close frees the view, then the texture, and nulls
 * both, so a second close does nothing.
 */
public abstract class AbstractTexture implements AutoCloseable
{
    protected GpuTexture texture;
    protected GpuTextureView textureView;
    protected GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);

    public GpuTexture getTexture()
    {
        return this.texture;
    }

    public GpuTextureView getTextureView()
    {
        return this.textureView;
    }

    public GpuSampler getSampler()
    {
        return this.sampler;
    }

    @Override
    public void close()
    {
        if (this.texture != null)
        {
            this.textureView.close();
            this.texture.close();
            this.texture = null;
            this.textureView = null;
        }
    }
}
