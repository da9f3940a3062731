package braridor.bbs_mod.audio;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import braridor.bbs_mod.resources.AssetProvider;
import braridor.bbs_mod.resources.Link;

/**
 * Reads an audio asset into a wave: what the Java sound system reads (WAV and the like) as 16 bit
 * little-endian PCM.
 */
public class AudioReader
{
    public static Wave read(AssetProvider provider, Link link) throws Exception
    {
        try (InputStream stream = provider.getAsset(link); AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(stream)))
        {
            AudioFormat format = audio.getFormat();
            AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, format.getSampleRate(), 16, format.getChannels(), format.getChannels() * 2, format.getSampleRate(), false);

            return new Wave(1, pcm.getChannels(), (int) pcm.getSampleRate(), 16, AudioSystem.getAudioInputStream(pcm, audio).readAllBytes());
        }
    }
}
