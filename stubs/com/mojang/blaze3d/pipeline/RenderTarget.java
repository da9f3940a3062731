// Stand-in for the game's render target (host; not rebuilt): a colour texture and, optionally, a depth texture.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public abstract class RenderTarget
{
    public int width;
    public int height;
    public final boolean useDepth;

    protected final String label;
    protected final GpuFormat format;
    protected GpuTexture colorTexture;
    protected GpuTextureView colorTextureView;
    protected GpuTexture depthTexture;
    protected GpuTextureView depthTextureView;

    protected RenderTarget(String label, boolean useDepth, GpuFormat format)
    {
        this.label = label;
        this.useDepth = useDepth;
        this.format = format;
    }

    /** Makes new textures of the size, cleared to transparent black and depth 0. */
    public void resize(int width, int height)
    {
        this.destroyBuffers();

        GpuDevice device = RenderSystem.getDevice();
        int usage = GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_COPY_SRC | GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_RENDER_ATTACHMENT;

        this.width = width;
        this.height = height;
        this.colorTexture = device.createTexture(() -> this.label + " / Color", usage, this.format, width, height, 1, 1);
        this.colorTextureView = device.createTextureView(this.colorTexture);

        if (this.useDepth)
        {
            this.depthTexture = device.createTexture(() -> this.label + " / Depth", usage, GpuFormat.DEPTH32_FLOAT, width, height, 1, 1);
            this.depthTextureView = device.createTextureView(this.depthTexture);
            device.createCommandEncoder().clearColorAndDepthTextures(this.colorTexture, new Vector4f(0F, 0F, 0F, 0F), this.depthTexture, 0D);
        }
        else
        {
            device.createCommandEncoder().clearColorTexture(this.colorTexture, new Vector4f(0F, 0F, 0F, 0F));
        }
    }

    public void destroyBuffers()
    {
        if (this.colorTextureView != null)
        {
            this.colorTextureView.close();
            this.colorTexture.close();
            this.colorTextureView = null;
            this.colorTexture = null;
        }

        if (this.depthTextureView != null)
        {
            this.depthTextureView.close();
            this.depthTexture.close();
            this.depthTextureView = null;
            this.depthTexture = null;
        }
    }

    /** Copies this target's colour into the colour texture, scaled to its size (GL only; no blending). */
    public void blitAndBlendToTexture(GpuTextureView colorTarget, GpuTextureView depthTarget)
    {
        int source = ((GlTexture) this.colorTexture).glId();
        int target = ((GlTexture) colorTarget.texture()).glId();

        // Without a GL context the texture names are 0, so this stub returns here and copies
        // nothing, where the game's render target always draws its blit; with GL it does a plain
        // framebuffer blit with linear filtering and never reads depthTarget.
        if (source == 0 || target == 0)
        {
            return;
        }

        int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int readFramebuffer = GL30.glGenFramebuffers();
        int drawFramebuffer = GL30.glGenFramebuffers();

        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_READ_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, source, 0);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, target, colorTarget.baseMipLevel());
        GL30.glBlitFramebuffer(0, 0, this.width, this.height, 0, 0, colorTarget.getWidth(0), colorTarget.getHeight(0), GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
        GL30.glDeleteFramebuffers(readFramebuffer);
        GL30.glDeleteFramebuffers(drawFramebuffer);
    }

    public GpuTexture getColorTexture()
    {
        return this.colorTexture;
    }

    public GpuTextureView getColorTextureView()
    {
        return this.colorTextureView;
    }

    public GpuTexture getDepthTexture()
    {
        return this.depthTexture;
    }

    public GpuTextureView getDepthTextureView()
    {
        return this.depthTextureView;
    }
}
