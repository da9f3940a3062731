/*
 * Tests that the audio reader decodes MP3 and FLAC files from an asset source into waves and
 * returns null for other extensions. Each test writes its bytes into a temporary folder, registers
 * that folder as the source "test" and reads the file through a link. The FLAC input is built in
 * code, frame and checksums included, so the expected samples are known exactly.
 */
package com.norraria.bbstools.kernel.logik;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import braridor.bbs_mod.audio.Wave;
import braridor.bbs_mod.resources.AssetProvider;
import braridor.bbs_mod.resources.Link;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The audio reader's hook decodes MP3 and FLAC assets into waves and leaves other files to the editor. */
class AudioReaderLogikTest
{
    @TempDir
    Path ordner;

    /**
     * A new provider is made on each call, so each read sees only this temporary folder.
     */
    private Wave lesen(String name, byte[] inhalt) throws Exception
    {
        Files.write(this.ordner.resolve(name), inhalt);

        AssetProvider provider = new AssetProvider();

        provider.register("test", this.ordner.toFile());

        return AudioReaderLogik.read(provider, new Link("test", name));
    }

    @Test
    void mp3WirdZuWave() throws Exception
    {
        // Three silent MPEG-1 Layer III frames: 128 kbit/s, 44.1 kHz, stereo, 417 bytes each.
        byte[] mp3 = new byte[3 * 417];

        for (int i = 0; i < 3; i++)
        {
            // Only the three header bytes of each frame are set; the rest stays zero.
            mp3[i * 417] = (byte) 0xFF;
            mp3[i * 417 + 1] = (byte) 0xFB;
            mp3[i * 417 + 2] = (byte) 0x90;
        }

        // The upper-case extension shows that the MP3 match ignores case.
        Wave wave = this.lesen("Stille.MP3", mp3);

        assertEquals(44100, wave.sampleRate);
        assertEquals(2, wave.numChannels);
        assertEquals(16, wave.bitsPerSample);
        // 3 frames of 1152 samples, 2 channels, 2 bytes each: 13824 bytes.
        assertEquals(3 * 1152 * 2 * 2, wave.data.length);
    }

    @Test
    void flacWirdZuWave() throws Exception
    {
        short[] samples = {0, 1000, -1000, 32767, -32768, 7};
        Wave wave = this.lesen("rampe.flac", flac(samples, 8000));
        // Expected data is 16-bit little-endian: 1000 (0x03E8) becomes E8 03, and -32768 becomes
        // 00 80.
        byte[] erwartet = new byte[samples.length * 2];

        for (int i = 0; i < samples.length; i++)
        {
            erwartet[i * 2] = (byte) samples[i];
            erwartet[i * 2 + 1] = (byte) (samples[i] >> 8);
        }

        assertEquals(8000, wave.sampleRate);
        assertEquals(1, wave.numChannels);
        assertArrayEquals(erwartet, wave.data);
    }

    @Test
    void andereEndungenBleibenDemEditor() throws Exception
    {
        // A .wav is left to the editor, so the hook returns null.
        assertNull(this.lesen("klang.wav", new byte[16]));
    }

    /** A mono 16-bit FLAC stream of one frame with a verbatim subframe. */
    private static byte[] flac(short[] samples, int rate)
    {
        int n = samples.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Magic and a block header for 34 bytes; in the block below, a rate of 8000 splits across
        // three bytes as 1, 0xF4 and a low nibble of 0.
        out.writeBytes(new byte[] {'f', 'L', 'a', 'C', (byte) 0x80, 0, 0, 34});
        // STREAMINFO: block sizes, frame sizes unknown, rate (20 bits), 1 channel, 16 bits, n samples, no MD5.
        out.writeBytes(new byte[] {0, (byte) n, 0, (byte) n, 0, 0, 0, 0, 0, 0,
            (byte) (rate >> 12), (byte) (rate >> 4), (byte) ((rate & 0xF) << 4), (byte) 0xF0, 0, 0, 0, (byte) n});
        // Sixteen zero bytes follow the 18 written above, making the 34 the block header
        // announced.
        out.writeBytes(new byte[16]);

        ByteArrayOutputStream frame = new ByteArrayOutputStream();

        // Sync, block size as 8 bits at the end, rate from STREAMINFO, mono, 16 bits, frame 0.
        frame.writeBytes(new byte[] {(byte) 0xFF, (byte) 0xF8, 0x60, 0x08, 0, (byte) (n - 1)});
        // CRC-8 with polynomial 0x07 over the six header bytes.
        frame.write(crc(frame.toByteArray(), 8, 0x07));
        frame.write(0x02);

        // Samples are written big-endian; write keeps only the low 8 bits of each int.
        for (short s : samples)
        {
            frame.write(s >> 8);
            frame.write(s);
        }

        // CRC-16 with polynomial 0x8005 over the whole frame so far, header CRC included, stored
        // high byte first.
        int crc16 = crc(frame.toByteArray(), 16, 0x8005);

        frame.write(crc16 >> 8);
        frame.write(crc16);
        out.writeBytes(frame.toByteArray());

        return out.toByteArray();
    }

    private static int crc(byte[] bytes, int bits, int polynom)
    {
        // The CRC starts from 0 and works MSB-first, with no reflection and no final XOR; the same
        // routine serves the 8-bit and 16-bit checksums.
        int crc = 0;
        int maske = (1 << bits) - 1;

        for (byte b : bytes)
        {
            // Each byte enters the register's top 8 bits, shifted by bits - 8: 0 for CRC-8, 8 for
            // CRC-16.
            crc ^= (b & 0xFF) << (bits - 8);

            for (int i = 0; i < 8; i++)
            {
                // The mask keeps the register at its width, for example 0xFF for 8 bits.
                crc = (crc & (1 << (bits - 1))) != 0 ? ((crc << 1) ^ polynom) & maske : (crc << 1) & maske;
            }
        }

        return crc;
    }
}
