package braridor.bbs_mod.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * PCM-Audiodaten (Format 1 = PCM) mit Kanalzahl, Abtastrate und Bittiefe.
 */
public class Wave
{
    public int audioFormat;
    public int numChannels;
    public int sampleRate;
    public int bitsPerSample;
    public byte[] data;

    public Wave(int audioFormat, int numChannels, int sampleRate, int bitsPerSample, byte[] data)
    {
        this.audioFormat = audioFormat;
        this.numChannels = numChannels;
        this.sampleRate = sampleRate;
        this.bitsPerSample = bitsPerSample;
        this.data = data;
    }

    public float getDuration()
    {
        return this.data.length / (float) (this.numChannels * (this.bitsPerSample / 8) * this.sampleRate);
    }

    /**
     * Mixes {@code duration} seconds of the source, read from {@code sourceOffset} seconds into it,
     * into this 16-bit wave from the byte {@code offset} on, scaled by the volume (null: as is).
     * The source's channels are averaged and its rate taken sample by nearest sample; mixed
     * samples clip at the 16-bit range. The cache is a scratch buffer of at least two bytes.
     */
    public void add(ByteBuffer cache, Wave source, int offset, float sourceOffset, float duration, Float volume)
    {
        ByteBuffer scratch = cache.order(ByteOrder.LITTLE_ENDIAN);
        float gain = volume == null ? 1F : volume;
        int frameBytes = this.numChannels * 2;
        int sourceBytes = source.bitsPerSample / 8;
        int sourceFrame = source.numChannels * sourceBytes;
        int frames = (int) (duration * this.sampleRate);

        for (int i = 0; i < frames; i++)
        {
            int target = offset + i * frameBytes;
            long frame = (long) Math.floor((sourceOffset + i / (double) this.sampleRate) * source.sampleRate);

            if (target + frameBytes > this.data.length || (frame + 1) * sourceFrame > source.data.length)
            {
                break;
            }

            if (frame < 0)
            {
                continue;
            }

            float sum = 0;

            for (int c = 0; c < source.numChannels; c++)
            {
                sum += sample(scratch, source.data, (int) (frame * sourceFrame) + c * sourceBytes, sourceBytes);
            }

            int value = Math.round(sum / source.numChannels * gain);

            for (int c = 0; c < this.numChannels; c++)
            {
                int at = target + c * 2;

                scratch.put(0, this.data[at]).put(1, this.data[at + 1]);
                scratch.putShort(0, (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, scratch.getShort(0) + value)));
                this.data[at] = scratch.get(0);
                this.data[at + 1] = scratch.get(1);
            }
        }
    }

    /** One sample as a 16-bit value: 8-bit samples are unsigned, wider ones little-endian (their top two bytes). */
    static float sample(ByteBuffer scratch, byte[] data, int at, int bytes)
    {
        if (bytes == 1)
        {
            return ((data[at] & 0xFF) - 128) << 8;
        }

        scratch.put(0, data[at + bytes - 2]).put(1, data[at + bytes - 1]);

        return scratch.getShort(0);
    }
}
