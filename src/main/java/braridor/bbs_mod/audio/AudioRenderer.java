package braridor.bbs_mod.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.camera.clips.misc.AudioClip;
import braridor.bbs_mod.resources.Link;
import braridor.bbs_mod.ui.framework.elements.utils.Batcher2D;

/**
 * Draws the wave forms of audio clips around a tick: one pixel column per tick, the tick in the
 * middle of the strip. The loudness of each tick of a sound is read once from its file.
 */
public class AudioRenderer
{
    private static final int TICKS_PER_SECOND = 20;
    private static final int BACKGROUND = 0x88000000;
    private static final int WAVE = 0xffffb300;
    private static final int CURSOR = 0xffffffff;

    /** Peak loudness (0..1) per tick of each sound, null for a sound that can't be read. */
    private static final Map<Link, float[]> PEAKS = new HashMap<>();

    /** Each clip in its own strip of height h, one under the other. */
    public static void renderAll(Batcher2D batcher, List<AudioClip> clips, float tick, int x, int y, int w, int h, int screenW, int screenH)
    {
        for (int i = 0; i < clips.size(); i++)
        {
            int top = y + i * (h + 2);

            if (top >= screenH)
            {
                break;
            }

            render(batcher, clips.subList(i, i + 1), tick, x, top, w, h, screenW);
        }
    }

    /** All clips in one strip: the loudest clip at each tick. */
    public static void renderPreviewCombined(Batcher2D batcher, List<AudioClip> clips, float tick, int x, int y, int w, int h, int screenW, int screenH)
    {
        if (y < screenH)
        {
            render(batcher, clips, tick, x, y, w, h, screenW);
        }
    }

    private static void render(Batcher2D batcher, List<AudioClip> clips, float tick, int x, int y, int w, int h, int screenW)
    {
        int middle = x + w / 2;

        batcher.box(x, y, x + w, y + h, BACKGROUND);

        for (int column = Math.max(x, 0); column < Math.min(x + w, screenW); column++)
        {
            float peak = 0F;

            for (AudioClip clip : clips)
            {
                peak = Math.max(peak, peakAt(clip, (int) Math.floor(tick) + column - middle));
            }

            float half = peak * h / 2F;

            if (half > 0F)
            {
                batcher.box(column, y + h / 2F - half, column + 1, y + h / 2F + half, WAVE);
            }
        }

        batcher.box(middle, y, middle + 1, y + h, CURSOR);
    }

    /** The clip's loudness at the film's tick (0 outside the clip or its sound). */
    private static float peakAt(AudioClip clip, int tick)
    {
        if (!clip.enabled.get() || !clip.isInside(tick))
        {
            return 0F;
        }

        float[] peaks = peaks(clip.audio.get());
        int index = tick - clip.tick.get() + clip.offset.get();

        return peaks == null || index < 0 || index >= peaks.length ? 0F : Math.min(1F, peaks[index] * clip.volume.get());
    }

    private static float[] peaks(Link link)
    {
        if (link == null)
        {
            return null;
        }

        if (!PEAKS.containsKey(link))
        {
            PEAKS.put(link, read(link));
        }

        return PEAKS.get(link);
    }

    /** Reads the sound with the editor's audio reader and keeps the loudest sample of each tick. */
    private static float[] read(Link link)
    {
        try
        {
            Wave wave = AudioReader.read(BBSMod.getProvider(), link);
            ByteBuffer scratch = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
            int bytes = wave.bitsPerSample / 8;
            int frameSize = wave.numChannels * bytes;
            int framesPerTick = Math.max(1, Math.round(wave.sampleRate / (float) TICKS_PER_SECOND));
            int frames = wave.data.length / frameSize;
            float[] peaks = new float[(frames + framesPerTick - 1) / framesPerTick];

            for (int i = 0; i < frames * frameSize; i += bytes)
            {
                float sample = Math.abs(Wave.sample(scratch, wave.data, i, bytes) / 32768F);
                int index = i / frameSize / framesPerTick;

                peaks[index] = Math.max(peaks[index], sample);
            }

            return peaks;
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
