package braridor.bbs_mod.audio;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import braridor.bbs_mod.resources.AssetProvider;
import braridor.bbs_mod.resources.Link;

/**
 * Reads an audio asset into a wave: the PCM of what the Java sound system reads (WAV and the
 * like).
 */
public class AudioReader
{
    public static Wave read(AssetProvider provider, Link link) throws Exception
    {
        try (InputStream stream = provider.getAsset(link); AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(stream)))
        {
            AudioFormat format = audio.getFormat();

            return new Wave(1, format.getChannels(), (int) format.getSampleRate(), format.getSampleSizeInBits(), audio.readAllBytes());
        }
    }
}
