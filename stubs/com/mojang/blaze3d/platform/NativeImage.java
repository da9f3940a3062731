// Stand-in for the game's CPU-side image (host; not rebuilt).
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

/** RGBA bytes, rows from the top. */
public class NativeImage implements AutoCloseable
{
    private final int width;
    private final int height;
    private final ByteBuffer pixels;

    public NativeImage(int width, int height)
    {
        this.width = width;
        this.height = height;
        this.pixels = ByteBuffer.allocateDirect(width * height * 4);
    }

    /** Reads a PNG (or another format ImageIO knows). */
    public static NativeImage read(InputStream stream) throws IOException
    {
        BufferedImage image = ImageIO.read(stream);

        if (image == null)
        {
            throw new IOException("Not a readable image");
        }

        NativeImage nativeImage = new NativeImage(image.getWidth(), image.getHeight());

        for (int y = 0; y < image.getHeight(); y++)
        {
            for (int x = 0; x < image.getWidth(); x++)
            {
                nativeImage.setPixel(x, y, image.getRGB(x, y));
            }
        }

        return nativeImage;
    }

    public int getWidth()
    {
        return this.width;
    }

    public int getHeight()
    {
        return this.height;
    }

    /** The colour at the pixel as ARGB. */
    public void setPixel(int x, int y, int argb)
    {
        int at = (y * this.width + x) * 4;

        this.pixels.put(at, (byte) (argb >> 16)).put(at + 1, (byte) (argb >> 8)).put(at + 2, (byte) argb).put(at + 3, (byte) (argb >>> 24));
    }

    /** The RGBA bytes, positioned at 0. */
    public ByteBuffer pixels()
    {
        return this.pixels.duplicate().clear();
    }

    @Override
    public void close()
    {}
}
