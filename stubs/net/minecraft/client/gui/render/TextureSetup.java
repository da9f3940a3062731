// Stand-in for the game's texture binding of a drawn element (host; not rebuilt).
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

/** Up to three textures with their samplers, bound as Sampler0..2; unused slots are null. */
public record TextureSetup(GpuTextureView texure0, GpuTextureView texure1, GpuTextureView texure2, GpuSampler sampler0, GpuSampler sampler1, GpuSampler sampler2)
{
    private static final TextureSetup NO_TEXTURE = new TextureSetup(null, null, null, null, null, null);

    /** The binding of an untextured element. */
    public static TextureSetup noTexture()
    {
        return NO_TEXTURE;
    }

    public static TextureSetup singleTexture(GpuTextureView texture, GpuSampler sampler)
    {
        return new TextureSetup(texture, null, null, sampler, null, null);
    }

    public static TextureSetup doubleTexture(GpuTextureView texture0, GpuSampler sampler0, GpuTextureView texture1, GpuSampler sampler1)
    {
        return new TextureSetup(texture0, texture1, null, sampler0, sampler1, null);
    }

    /** Orders draws so that elements with the same first texture end up next to each other. */
    public int getSortKey()
    {
        return System.identityHashCode(this.texure0);
    }

    /** The texture plus the light map in slot 2 (the stand-in has no light map: the slot stays empty). */
    public static TextureSetup singleTextureWithLightmap(GpuTextureView texture, GpuSampler sampler)
    {
        return new TextureSetup(texture, null, null, sampler, null, null);
    }
}
