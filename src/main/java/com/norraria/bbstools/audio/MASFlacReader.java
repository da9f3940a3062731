package com.norraria.bbstools.audio;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import braridor.bbs_mod.audio.Wave;

import org.jflac.FLACDecoder;
import org.jflac.PCMProcessor;
import org.jflac.metadata.StreamInfo;
import org.jflac.util.ByteData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FLAC to {@link Wave} decoder via org.jflac, pure Java (no natives).
 *
 * FLACDecoder pushes decoded blocks via PCMProcessor callbacks. We
 * concatenate them into a ByteArrayOutputStream, then construct a BBS
 * Wave with the matching metadata.
 */
public final class MASFlacReader
{
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/audio/flac");

    private MASFlacReader() {}

    public static Wave read(InputStream input) throws Exception
    {
        FLACDecoder decoder = new FLACDecoder(input);
        ByteArrayOutputStream pcmBuffer = new ByteArrayOutputStream(64 * 1024);
        // Held in an array so the anonymous processor can write into it. A sample rate still at 0
        // afterwards means processStreamInfo never ran.
        int[] meta = new int[3];   // [sampleRate, channels, bits]

        decoder.addPCMProcessor(new PCMProcessor()
        {
            @Override
            public void processStreamInfo(StreamInfo streamInfo)
            {
                meta[0] = streamInfo.getSampleRate();
                meta[1] = streamInfo.getChannels();
                meta[2] = streamInfo.getBitsPerSample();
            }

            @Override
            public void processPCM(ByteData pcm)
            {
                // Blocks are appended in callback order; the buffer starts at 64 KiB and grows as
                // needed.
                pcmBuffer.write(pcm.getData(), 0, pcm.getLen());
            }
        });

        decoder.decode();

        // Without stream info the format is unknown, so throw rather than build a Wave with rate
        // 0.
        if (meta[0] == 0)
        {
            throw new IllegalStateException("FLAC decode produced no stream info");
        }

        byte[] pcmData = pcmBuffer.toByteArray();
        LOG.info("Decoded FLAC: {} channels, {} Hz, {} bit, {} bytes PCM", meta[1], meta[0], meta[2], pcmData.length);

        // The bit depth comes from the stream as is, unlike the MP3 reader, which always passes
        // 16.
        return new Wave(1, meta[1], meta[0], meta[2], pcmData);
    }
}
