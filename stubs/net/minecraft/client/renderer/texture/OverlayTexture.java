// Stand-in for the game's overlay (hurt/white flash) texture coordinates (host; not rebuilt).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public final class OverlayTexture
{
    /** No white flash (u 0) and no red hurt tint (v 10). */
    public static final int NO_OVERLAY = pack(0, 10);

    private GpuTextureView view;

    public OverlayTexture()
    {}

    /** The 16x16 overlay texture, made on first use. */
    public GpuTextureView getTextureView()
    {
        if (this.view == null)
        {
            this.view = RenderSystem.getDevice().createTextureView(RenderSystem.getDevice().createTexture(() -> "overlay", GpuTexture.USAGE_TEXTURE_BINDING, GpuFormat.RGBA8_UNORM, 16, 16, 1, 1));
        }

        return this.view;
    }

    /** The white flash (0..1, in 16 steps) and whether the red hurt tint shows. */
    public static int pack(float whiteOverlayProgress, boolean hurt)
    {
        return pack((int) (whiteOverlayProgress * 15F), hurt ? 3 : 10);
    }

    /** u in the low 16 bits, v in the high ones. */
    public static int pack(int u, int v)
    {
        return u | v << 16;
    }
}
