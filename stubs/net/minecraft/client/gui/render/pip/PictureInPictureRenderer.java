// Stand-in for the game's renderer of one kind of picture-in-picture GUI element (host; not rebuilt).
package net.minecraft.client.gui.render.pip;

import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

/**
 * Draws states of class T into its own colour and depth texture, which the GUI then shows in the
 * state's rectangle. The stand-in's GUI renderer has no registry of these, so nothing calls them.
 */
public abstract class PictureInPictureRenderer<T extends PictureInPictureRenderState>
{
    private GpuTextureView textureView;
    private GpuTextureView depthTextureView;

    protected PictureInPictureRenderer()
    {}

    public abstract Class<T> getRenderStateClass();

    protected abstract String getTextureLabel();

    protected abstract void renderToTexture(T state, PoseStack pose, SubmitNodeCollector collector);
}
