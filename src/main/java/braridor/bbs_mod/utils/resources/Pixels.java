package braridor.bbs_mod.utils.resources;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.lwjgl.system.MemoryUtil;

/**
 * Ein Bild als RGBA-Bytes im nativen Speicher, Zeile fuer Zeile von oben.
 * Der Puffer gehoert diesem Objekt (aus {@link MemoryUtil} geholt) und wird
 * mit {@link #delete()} freigegeben.
 */
public class Pixels
{
    public final int width;
    public final int height;
    /** Bytes je Bildpunkt. */
    public final int bits;

    private ByteBuffer buffer;

    public Pixels(ByteBuffer buffer, int width, int height)
    {
        this.buffer = buffer;
        this.width = width;
        this.height = height;
        this.bits = 4;
    }

    /** Liest ein PNG (oder ein anderes Bild, das ImageIO kennt) als RGBA. */
    public static Pixels fromPNGStream(InputStream stream) throws IOException
    {
        BufferedImage image = ImageIO.read(stream);

        if (image == null)
        {
            throw new IOException("Not a readable image");
        }

        int width = image.getWidth();
        int height = image.getHeight();
        ByteBuffer buffer = MemoryUtil.memAlloc(width * height * 4);

        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                int argb = image.getRGB(x, y);

                buffer.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
            }
        }

        return new Pixels(buffer.flip(), width, height);
    }

    public ByteBuffer getBuffer()
    {
        return this.buffer;
    }

    /** Gibt den Speicher frei; danach ist der Puffer weg. */
    public void delete()
    {
        if (this.buffer != null)
        {
            MemoryUtil.memFree(this.buffer);
            this.buffer = null;
        }
    }
}
