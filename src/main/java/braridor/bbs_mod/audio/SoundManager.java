package braridor.bbs_mod.audio;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.resources.Link;

/**
 * The sounds loaded from the assets, by link, each loaded once until {@link #deleteSounds()}.
 * Ogg Vorbis files are known, and what the editor's audio reader reads (WAV and the like).
 */
public class SoundManager
{
    private final Map<Link, SoundBuffer> sounds = new HashMap<>();

    /**
     * The sound at the link, loaded on the first call, or null when it can't be read (printed
     * when error is set).
     */
    public SoundBuffer get(Link link, boolean error)
    {
        if (link == null)
        {
            return null;
        }

        if (this.sounds.containsKey(link))
        {
            return this.sounds.get(link);
        }

        SoundBuffer buffer = null;

        try (InputStream stream = BBSMod.getProvider().getAsset(link))
        {
            buffer = new SoundBuffer(link, duration(link, stream));
        }
        catch (Exception e)
        {
            if (error)
            {
                System.err.println("Sound " + link + " can't be loaded: " + e.getMessage());
            }
        }

        this.sounds.put(link, buffer);

        return buffer;
    }

    /** Forgets every loaded sound; the next {@link #get} loads it again. */
    public void deleteSounds()
    {
        this.sounds.clear();
    }

    private static float duration(Link link, InputStream stream) throws Exception
    {
        if (link.path.toLowerCase().endsWith(".ogg"))
        {
            return oggDuration(stream.readAllBytes());
        }

        return AudioReader.read(BBSMod.getProvider(), link).getDuration();
    }

    /**
     * Length of an Ogg Vorbis stream: the last page's granule position (the sample count) over
     * the sample rate of the identification header.
     */
    private static float oggDuration(byte[] data) throws IOException
    {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        long samples = -1;
        int rate = 0;
        int offset = 0;

        while (offset + 27 <= data.length)
        {
            if (data[offset] != 'O' || data[offset + 1] != 'g' || data[offset + 2] != 'g' || data[offset + 3] != 'S')
            {
                throw new IOException("not an Ogg stream");
            }

            long granule = buffer.getLong(offset + 6);
            int segments = data[offset + 26] & 0xff;
            int body = offset + 27 + segments;
            int size = 0;

            for (int i = 0; i < segments && offset + 27 + i < data.length; i++)
            {
                size += data[offset + 27 + i] & 0xff;
            }

            /* Identification header: 0x01 "vorbis", version, channels, sample rate */
            if (rate == 0 && body + 16 <= data.length && data[body] == 1 && data[body + 1] == 'v')
            {
                rate = buffer.getInt(body + 12);
            }

            if (granule >= 0)
            {
                samples = granule;
            }

            offset = body + size;
        }

        if (rate <= 0 || samples < 0)
        {
            throw new IOException("no Vorbis stream");
        }

        return samples / (float) rate;
    }
}
