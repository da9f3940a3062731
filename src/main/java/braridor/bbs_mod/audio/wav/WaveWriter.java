package braridor.bbs_mod.audio.wav;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import braridor.bbs_mod.audio.Wave;

/**
 * Writes a {@link Wave} as a RIFF WAVE file: the "fmt " chunk with its format, channels, sample
 * rate and bit depth, then the "data" chunk with its samples as they are.
 */
public class WaveWriter
{
    public static void write(File file, Wave wave) throws IOException
    {
        try (OutputStream stream = new FileOutputStream(file))
        {
            write(stream, wave);
        }
    }

    public static void write(OutputStream stream, Wave wave) throws IOException
    {
        int blockAlign = wave.numChannels * (wave.bitsPerSample / 8);
        int pad = wave.data.length % 2;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);

        header.put(new byte[] {'R', 'I', 'F', 'F'});
        header.putInt(36 + wave.data.length + pad);
        header.put(new byte[] {'W', 'A', 'V', 'E'});
        header.put(new byte[] {'f', 'm', 't', ' '});
        header.putInt(16);
        header.putShort((short) wave.audioFormat);
        header.putShort((short) wave.numChannels);
        header.putInt(wave.sampleRate);
        header.putInt(wave.sampleRate * blockAlign);
        header.putShort((short) blockAlign);
        header.putShort((short) wave.bitsPerSample);
        header.put(new byte[] {'d', 'a', 't', 'a'});
        header.putInt(wave.data.length);

        stream.write(header.array());
        stream.write(wave.data);

        /* RIFF chunks are padded to an even size */
        if (pad == 1)
        {
            stream.write(0);
        }

        stream.flush();
    }
}
