/*
 * Converts between Pixels buffers, AWT BufferedImages and PNG bytes. Reading from Pixels walks its
 * raw byte buffer. Every conversion into Pixels goes through PNG and Pixels.fromPNGStream, so
 * fromBufferedImage encodes the image to PNG and then decodes it back.
 */
package braridor.bbs_mod.utils.resources;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class PixelsImageBridge
{

    private PixelsImageBridge()
    {}

    public static BufferedImage toBufferedImage(Pixels pixels)
    {
        final BufferedImage image = new BufferedImage(pixels.width, pixels.height, BufferedImage.TYPE_INT_ARGB);

        for (int y = 0; y < pixels.height; y++)
        {
            for (int x = 0; x < pixels.width; x++)
            {
                // pixels.bits is the number of bytes per pixel. With 4 bytes and width 10, pixel
                // (2,1) starts at (2+10)*4 = 48. Three-byte pixels are read as RGB with full
                // alpha.
                final int idx = (x + y * pixels.width) * pixels.bits;
                // This moves the shared buffer's position and leaves it just past the last pixel
                // read.
                pixels.getBuffer().position(idx);

                final int r = pixels.getBuffer().get() & 0xFF;
                final int g = pixels.getBuffer().get() & 0xFF;
                final int b = pixels.getBuffer().get() & 0xFF;
                final int a = pixels.bits == 4 ? pixels.getBuffer().get() & 0xFF : 0xFF;

                image.setRGB(x, y, (a << 24) | (r << 16) | (g << 8) | b);
            }
        }

        return image;
    }

    public static Pixels fromBufferedImage(BufferedImage image) throws IOException
    {
        BufferedImage rgba = image;

        // Images of any other type are redrawn onto an ARGB image before PNG encoding.
        if (rgba.getType() != BufferedImage.TYPE_INT_ARGB)
        {
            final BufferedImage converted = new BufferedImage(rgba.getWidth(), rgba.getHeight(), BufferedImage.TYPE_INT_ARGB);

            converted.getGraphics().drawImage(rgba, 0, 0, null);
            rgba = converted;
        }

        // The capacity is only an initial size hint, and the stream grows as needed.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(rgba.getWidth() * rgba.getHeight() * 4);
        ImageIO.write(rgba, "png", baos);

        return fromPNGBytes(baos.toByteArray());
    }

    public static byte[] toPNGBytes(Pixels pixels) throws IOException
    {
        final BufferedImage image = toBufferedImage(pixels);
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(pixels.width * pixels.height * 4);

        ImageIO.write(image, "png", baos);

        return baos.toByteArray();
    }

    public static Pixels fromPNGBytes(byte[] data) throws IOException
    {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(data))
        {
            return Pixels.fromPNGStream(bais);
        }
    }
}
