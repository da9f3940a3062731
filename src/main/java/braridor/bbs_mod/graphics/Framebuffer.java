package braridor.bbs_mod.graphics;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import braridor.bbs_mod.graphics.texture.Texture;

import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * An off-screen target: a colour texture (index 0) and, when made with depth,
 * a depth texture (index 1), attached to a GL framebuffer. Without a GL
 * context the id is 0 and only the textures are kept.
 */
public class Framebuffer
{
    public final int id;
    public final List<Texture> textures = new ArrayList<>();

    private final boolean depth;
    private final int[] previousViewport = new int[4];
    private int previous;

    public Framebuffer(int width, int height, boolean depth)
    {
        this.depth = depth;
        this.textures.add(new Texture());

        if (depth)
        {
            this.textures.add(new Texture(GpuFormat.DEPTH32_FLOAT));
        }

        this.setSizes(width, height);
        this.id = this.getMainTexture().id == 0 ? 0 : GL30.glGenFramebuffers();
        this.attach();
    }

    public Texture getMainTexture()
    {
        return this.textures.get(0);
    }

    /** New storage of the size for every texture, cleared to transparent black and depth 0. */
    public void resize(int width, int height)
    {
        this.setSizes(width, height);
        this.attach();
    }

    private void setSizes(int width, int height)
    {
        for (Texture texture : this.textures)
        {
            texture.setSize(width, height);
        }

        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();

        if (this.depth)
        {
            encoder.clearColorAndDepthTextures(this.getMainTexture().gpu(), new Vector4f(0F, 0F, 0F, 0F), this.textures.get(1).gpu(), 0D);
        }
        else
        {
            encoder.clearColorTexture(this.getMainTexture().gpu(), new Vector4f(0F, 0F, 0F, 0F));
        }
    }

    private void attach()
    {
        if (this.id == 0)
        {
            return;
        }

        int previous = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);

        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, this.id);
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, this.getMainTexture().id, 0);

        if (this.depth)
        {
            GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, this.textures.get(1).id, 0);
        }

        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previous);
    }

    /** Frees the textures and the GL framebuffer. */
    public void delete()
    {
        for (Texture texture : this.textures)
        {
            texture.delete();
        }

        if (this.id != 0)
        {
            GL30.glDeleteFramebuffers(this.id);
        }
    }

    /** Binds the framebuffer for drawing over its whole size; {@link #unbind()} goes back. */
    public void apply()
    {
        if (this.id == 0)
        {
            return;
        }

        this.previous = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, this.previousViewport);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, this.id);
        GL11.glViewport(0, 0, this.getMainTexture().width, this.getMainTexture().height);
    }

    /** Binds what was bound before {@link #apply()}. */
    public void unbind()
    {
        if (this.id == 0)
        {
            return;
        }

        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, this.previous);
        GL11.glViewport(this.previousViewport[0], this.previousViewport[1], this.previousViewport[2], this.previousViewport[3]);
    }
}
