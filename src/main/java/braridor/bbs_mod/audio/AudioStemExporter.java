package braridor.bbs_mod.audio;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.audio.wav.WaveWriter;
import braridor.bbs_mod.camera.clips.misc.AudioClip;
import braridor.bbs_mod.camera.utils.TimeUtils;
import braridor.bbs_mod.resources.Link;
import braridor.bbs_mod.utils.StringUtils;

import org.lwjgl.system.MemoryUtil;

/**
 * Writes one mono 16-bit WAV per playable clip, clipped to an optional time window.
 */
public class AudioStemExporter
{
    /**
     * One timeline second == 20 ticks.
     */
    private static final float TICKS_PER_SECOND = 20F;

    private static final int MAX_LABEL_LENGTH = 48;

    /**
     * Renders every enabled, assigned audio clip into its own mono WAV stem written to
     * {@code folder}.  A clip's stem contains only the part of that clip that lies
     * within the selected window, starting at stem time zero.
     *
     * @param from window start in seconds
     * @param to   window end in seconds; a zero-length or negative window exports
     *             the whole timeline
     * @return the number of stems written
     */
    public static int exportStems(File folder, List<AudioClip> clips, int sampleRate, float from, float to)
    {
        List<AudioClip> audioClips = new ArrayList<>();

        for (AudioClip clip : clips)
        {
            // Disabled clips and clips with no audio assigned produce no stem.
            if (clip.enabled.get() && clip.audio.get() != null)
            {
                audioClips.add(clip);
            }
        }

        if (audioClips.isEmpty())
        {
            return 0;
        }

        // Sorting by start tick, then layer, makes the ordinal prefix follow timeline order. Ties
        // keep input order.
        audioClips.sort(Comparator
            .<AudioClip>comparingInt((clip) -> clip.tick.get())
            .thenComparingInt((clip) -> clip.layer.get()));

        // A missing folder that cannot be created yields 0 without touching any clip.
        if (!folder.exists() && !folder.mkdirs())
        {
            return 0;
        }

        // Both bounds must be non-negative and differ, otherwise whole clips are exported. Swapped
        // bounds are normalised: from 4, to 2 gives the window 2..4 s.
        boolean windowed = from != to && from >= 0F && to >= 0F;
        float windowFrom = Math.min(from, to);
        float windowTo = Math.max(from, to);

        int written = 0;
        int ordinal = 0;
        // One small native buffer is shared by every stem and freed in finally, even when a stem
        // throws.
        ByteBuffer cache = MemoryUtil.memAlloc(2);

        try
        {
            for (AudioClip clip : audioClips)
            {
                // Incremented before any skip, so a clip outside the window or failing to load
                // leaves a gap in the numbering.
                ordinal += 1;

                float clipStart = TimeUtils.toSeconds(clip.tick.get());
                float clipEnd = clipStart + TimeUtils.toSeconds(clip.duration.get());
                // A clip spanning 2..7 s with a 3..5 s window gives a stem from 3 s lasting 2 s.
                float stemStart = windowed ? Math.max(clipStart, windowFrom) : clipStart;
                float stemEnd = windowed ? Math.min(clipEnd, windowTo) : clipEnd;

                // Clips wholly outside the window end up with an empty or negative span.
                if (stemEnd <= stemStart)
                {
                    continue;
                }

                if (writeStem(cache, folder, clip, ordinal, sampleRate, clipStart, stemStart, stemEnd - stemStart))
                {
                    written += 1;
                }
            }
        }
        finally
        {
            MemoryUtil.memFree(cache);
        }

        return written;
    }

    private static boolean writeStem(ByteBuffer cache, File folder, AudioClip clip, int ordinal, int sampleRate, float clipStart, float stemStart, float stemDuration)
    {
        Wave source;

        try
        {
            // Read failures are reported and the clip is skipped, not counted as written.
            source = AudioReader.read(BBSMod.getProvider(), clip.audio.get());
        }
        catch (Exception e)
        {
            e.printStackTrace();

            return false;
        }

        if (source == null)
        {
            return false;
        }

        /* Mono, 16-bit: the stem duration fixes the stem size, so the written
         * file is exactly long enough for the played-back portion. */
        int byteRate = sampleRate * 2;
        // ceil keeps a partial sample. At 44100 Hz the byte rate is 88200, so 0.5 s gives 44100
        // bytes.
        int bytes = (int) Math.ceil(stemDuration * byteRate);

        if (bytes <= 0)
        {
            return false;
        }

        // Rounds an odd count up to a whole 16-bit sample: 44101 becomes 44102.
        bytes += bytes % 2;

        Wave stem = new Wave(1, 1, sampleRate, 16, new byte[bytes]);
        // Skips into the source by the clip's own offset plus how far the stem starts into the
        // clip. Offset 1 s, clip at 2 s, stem at 3 s reads from 2 s.
        float sourceOffset = TimeUtils.toSeconds(clip.offset.get()) + (stemStart - clipStart);

        try
        {
            stem.add(cache, source, 0, sourceOffset, stemDuration, clip.volume.get());
            WaveWriter.write(new File(folder, buildFileName(clip, ordinal, stemStart)), stem);

            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * Builds a filesystem-safe, collision-resistant stem name: an ordinal, the
     * stem's start tick and a readable label (clip title, or the source file name).
     */
    private static String buildFileName(AudioClip clip, int ordinal, float stemStart)
    {
        // Uses the stem start, not the clip start: 3.5 s becomes tick 70.
        int startTick = Math.round(stemStart * TICKS_PER_SECOND);
        // Fallback order is clip title, then the audio file name without extension, then "audio".
        String label = StringUtils.sanitizeFilename(clip.title.get()).trim();

        if (label.isEmpty())
        {
            Link link = clip.audio.get();
            String fallback = link == null ? "" : StringUtils.removeExtension(StringUtils.fileName(link.path));

            label = StringUtils.sanitizeFilename(fallback).trim();
        }

        if (label.isEmpty())
        {
            label = "audio";
        }

        if (label.length() > MAX_LABEL_LENGTH)
        {
            // Trimmed again because the cut can leave a trailing space.
            label = label.substring(0, MAX_LABEL_LENGTH).trim();
        }

        // For example "03_70t_Intro.wav".
        return StringUtils.leftPad(String.valueOf(ordinal), 2, "0") + "_" + startTick + "t_" + label + ".wav";
    }
}
