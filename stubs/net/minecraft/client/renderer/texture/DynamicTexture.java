// Stand-in for the game's texture made from an image in memory (host; not rebuilt).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;

import java.util.function.Supplier;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;

/**
 * Makes a texture of the image's size and writes the image with raw GL calls, restoring the
 * previous texture binding, unpack buffer and alignment; a texture without a GL id skips the
 * upload and stays unfilled, unlike the game, which writes through the device's command encoder.
 */
public class DynamicTexture extends AbstractTexture
{
    private final NativeImage pixels;

    /** A texture of the image's size holding the image (uploaded when there is a GL context). */
    public DynamicTexture(Supplier<String> label, NativeImage pixels)
    {
        GpuDevice device = RenderSystem.getDevice();

        this.pixels = pixels;
        this.texture = device.createTexture(label, GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_TEXTURE_BINDING, GpuFormat.RGBA8_UNORM, pixels.getWidth(), pixels.getHeight(), 1, 1);
        this.textureView = device.createTextureView(this.texture);
        this.upload();
    }

    private void upload()
    {
        int id = ((GlTexture) this.texture).glId();

        if (id == 0)
        {
            return;
        }

        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int unpackBuffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        int alignment = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);

        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, this.pixels.getWidth(), this.pixels.getHeight(), GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, this.pixels.pixels());
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, alignment);
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpackBuffer);
    }

    @Override
    public void close()
    {
        super.close();
        this.pixels.close();
    }
}
