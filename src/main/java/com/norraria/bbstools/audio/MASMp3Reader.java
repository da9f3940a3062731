/*
 * Decodes an MP3 stream frame by frame into interleaved 16-bit little-endian PCM and wraps it in a
 * BBS Wave. Sample rate and channel count come from the first decoded frame. The bitstream is
 * closed in all cases, even when decoding throws. A stream with no frames raises an exception
 * instead of returning an empty Wave.
 */
package com.norraria.bbstools.audio;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import braridor.bbs_mod.audio.Wave;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MP3 to {@link Wave} decoder via javazoom.jl, pure Java (no natives).
 *
 * Each frame is decoded into a SampleBuffer whose samples are appended
 * as 16-bit little-endian PCM.
 */
public final class MASMp3Reader
{
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/audio/mp3");

    private MASMp3Reader() {}

    public static Wave read(InputStream input) throws Exception
    {
        Bitstream bitstream = new Bitstream(input);
        Decoder decoder = new Decoder();

        ByteArrayOutputStream pcmBuffer = new ByteArrayOutputStream(64 * 1024);
        // A value of 0 marks that no frame has been decoded yet, and the later guard relies on
        // that.
        int sampleRate = 0;
        int channels = 0;
        int framesDecoded = 0;

        try
        {
            for (;;)
            {
                Header header = bitstream.readFrame();
                // readFrame returns null at end of stream, which is the only normal way out of the
                // loop.
                if (header == null) break;

                SampleBuffer output = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                // Only the first frame sets the format. Later frames are appended without checking
                // that rate or channels match.
                if (sampleRate == 0)
                {
                    sampleRate = output.getSampleFrequency();
                    channels = output.getChannelCount();
                }
                short[] pcm = output.getBuffer();
                int len = output.getBufferLength();
                // Each short is written low byte first. For example, 0x1234 becomes 0x34, 0x12,
                // and -2 (0xFFFE) becomes 0xFE, 0xFF, with the & 0xFF masking off sign extension.
                for (int i = 0; i < len; i++)
                {
                    short s = pcm[i];
                    pcmBuffer.write(s & 0xFF);
                    pcmBuffer.write((s >> 8) & 0xFF);
                }

                // Releases the current frame so the next readFrame advances past it.
                bitstream.closeFrame();
                framesDecoded++;
            }
        }
        finally
        {
            // Close failures are swallowed so they cannot replace an exception thrown by decoding.
            try { bitstream.close(); } catch (Throwable ignored) {}
        }

        if (sampleRate == 0 || channels == 0)
        {
            throw new IllegalStateException("MP3 decode produced no frames");
        }

        byte[] pcmData = pcmBuffer.toByteArray();
        LOG.info("Decoded MP3: {} frames, {} channels, {} Hz, {} bytes PCM", framesDecoded, channels, sampleRate, pcmData.length);

        // The bit depth of 16 matches the two bytes written per sample in the loop above.
        return new Wave(1, channels, sampleRate, 16, pcmData);
    }
}
