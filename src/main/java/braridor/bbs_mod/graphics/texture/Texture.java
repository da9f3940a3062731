package braridor.bbs_mod.graphics.texture;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;

import braridor.bbs_mod.utils.resources.Pixels;

import net.minecraft.client.gui.render.TextureSetup;

import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.system.MemoryUtil;

/**
 * A 2D texture of the game's GPU device. With a GL context {@link #id} is the GL texture name
 * that the editor's own GL code binds; without one (headless) the id is 0 and the texels are kept
 * in memory.
 */
public class Texture
{
    public int id;
    public int width;
    public int height;

    private final GpuFormat format;
    private FilterMode filter = FilterMode.NEAREST;
    private GpuTexture texture;
    private GpuTextureView view;
    private ByteBuffer texels;

    public Texture()
    {
        this(GpuFormat.RGBA8_UNORM);
    }

    public Texture(GpuFormat format)
    {
        this.format = format;
    }

    /** A texture of the pixels' size holding them; the pixels are freed afterwards. */
    public static Texture textureFromPixels(Pixels pixels, int filter)
    {
        Texture texture = new Texture();

        texture.setFilter(filter);
        texture.setSize(pixels.width, pixels.height);
        texture.uploadTexture(pixels);
        pixels.delete();

        return texture;
    }

    /** Reads the texels back as RGBA in the texture's row order (row 0 first); null without storage. */
    public static Pixels pixelsFromTexture(Texture texture)
    {
        if (!texture.isValid())
        {
            return null;
        }

        ByteBuffer buffer = MemoryUtil.memAlloc(texture.width * texture.height * 4);

        if (texture.id == 0)
        {
            buffer.put(texture.texels.duplicate().clear()).flip();
        }
        else
        {
            int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            int packBuffer = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
            int alignment = GL11.glGetInteger(GL11.GL_PACK_ALIGNMENT);

            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture.id);
            GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buffer);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, alignment);
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, packBuffer);
        }

        return new Pixels(buffer, texture.width, texture.height);
    }

    /** True once the texture has storage and until it is deleted. */
    public boolean isValid()
    {
        return this.texture != null && !this.texture.isClosed();
    }

    /** GL_NEAREST or GL_LINEAR, for minifying and magnifying. */
    private void setFilter(int filter)
    {
        this.filter = filter == GL11.GL_LINEAR ? FilterMode.LINEAR : FilterMode.NEAREST;

        if (this.id != 0)
        {
            int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);

            GL11.glBindTexture(GL11.GL_TEXTURE_2D, this.id);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
        }
    }

    /** Gives the texture new, cleared storage of the size (the id changes). */
    public void setSize(int width, int height)
    {
        this.release();

        this.texture = RenderSystem.getDevice().createTexture(() -> "bbs texture", GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_COPY_SRC
            | GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_RENDER_ATTACHMENT, this.format, width, height, 1, 1);
        this.view = RenderSystem.getDevice().createTextureView(this.texture);
        this.id = ((GlTexture) this.texture).glId();
        this.width = width;
        this.height = height;

        if (this.id == 0)
        {
            this.texels = ByteBuffer.allocate(width * height * this.format.size());
        }
        else
        {
            this.setFilter(this.filter == FilterMode.LINEAR ? GL11.GL_LINEAR : GL11.GL_NEAREST);

            if (!this.format.hasDepthAspect())
            {
                RenderSystem.getDevice().createCommandEncoder().clearColorTexture(this.texture, new Vector4f(0F, 0F, 0F, 0F));
            }
        }
    }

    /** Writes RGBA pixels of the texture's size into it. */
    private void uploadTexture(Pixels pixels)
    {
        if (pixels.width != this.width || pixels.height != this.height)
        {
            throw new IllegalArgumentException("Pixels of " + pixels.width + "x" + pixels.height + " don't fit a texture of " + this.width + "x" + this.height);
        }

        ByteBuffer source = pixels.getBuffer().duplicate().clear().limit(this.width * this.height * 4);

        if (this.id == 0)
        {
            this.texels.clear();
            this.texels.put(source);
            this.texels.clear();

            return;
        }

        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int unpackBuffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        int alignment = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);

        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, this.id);
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, this.width, this.height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, source);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, alignment);
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpackBuffer);
    }

    /** The game's texture behind this one. */
    public GpuTexture gpu()
    {
        return this.texture;
    }

    public GpuTextureView view()
    {
        return this.view;
    }

    /** Clamped at the edges, with the texture's filter. */
    public GpuSampler sampler()
    {
        return RenderSystem.getSamplerCache().getClampToEdge(this.filter);
    }

    /** The texture set up for drawing in the GUI. */
    public TextureSetup guiSetup()
    {
        return TextureSetup.singleTexture(this.view, this.sampler());
    }

    public void delete()
    {
        this.release();
        this.id = 0;
    }

    private void release()
    {
        if (this.texture != null)
        {
            this.view.close();
            this.texture.close();
            this.texture = null;
            this.view = null;
            this.texels = null;
        }
    }
}
