/*
 * Writes a recorded take to a new WAV file under the audio folder and adds it to the film's camera
 * clips as an audio clip one layer above the current top layer. save first checks that the panel
 * still shows the given film and that the take has samples. It then writes the file, builds the
 * clip, and applies the edit between two undo fences. Finally it selects the new clip and saves
 * the panel.
 */
package braridor.bbs_mod.ui.film.audio;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.audio.Wave;
import braridor.bbs_mod.audio.wav.WaveWriter;
import braridor.bbs_mod.camera.clips.misc.AudioClientClip;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.resources.Link;
import braridor.bbs_mod.settings.values.base.BaseValue;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.utils.clips.Clip;

/**
 * Saves a recorded take as a WAV asset and adds it to the film as an audio clip.
 */
public final class VoiceoverTake
{
    private VoiceoverTake()
    {}

    /**
     * Any IOException from the checks, directory creation or writing is thrown before the film is
     * edited.
     */
    public static AudioClientClip save(UIFilmPanel panel, Film film, int tick, String name, AudioClientClip previous, Wave wave) throws IOException
    {
        if (panel.getData() != film)
        {
            throw new IOException("Film changed; voice-over was not added to another film");
        }

        if (wave == null || wave.data.length == 0)
        {
            throw new IOException("Take contains no audio samples");
        }

        // Characters other than letters, digits, underscore and hyphen become underscores, so the
        // id "my film/1" gives the folder "my_film_1"; a null id uses "untitled".
        String folder = film.getId() == null ? "untitled" : film.getId().replaceAll("[^a-zA-Z0-9_-]", "_");
        String asset = "voiceover/" + folder + "/" + UUID.randomUUID() + ".wav";
        Path path = BBSMod.getAudioFolder().toPath().resolve(asset);

        Files.createDirectories(path.getParent());

        // CREATE_NEW makes the open fail instead of overwriting a file that already exists at this
        // random name.
        try (OutputStream stream = Files.newOutputStream(path, StandardOpenOption.CREATE_NEW))
        {
            WaveWriter.write(stream, wave);
        }

        AudioClientClip clip = new AudioClientClip();

        clip.audio.set(Link.assets("audio/" + asset));
        clip.title.set(name.isBlank() ? "Voice-over" : name);
        clip.tick.set(tick);
        // getDuration() is scaled by 20 and rounded up, with 1 as the minimum: 2.01 gives
        // ceil(40.2) = 41, and a zero duration still gives 1.
        clip.duration.set(Math.max(1, (int) Math.ceil(wave.getDuration() * 20D)));
        clip.layer.set(film.camera.getTopLayer() + 1);

        // Fencing on both sides submits pending changes and blocks merging, so this insertion
        // becomes its own undo step.
        fence(panel);

        BaseValue.edit(film.camera, (clips) ->
        {
            if (previous != null)
            {
                for (Clip item : clips.getClips(Clip.class))
                {
                    // Matching is by audio link, so every clip that uses the previous take's file
                    // is disabled, not only the previous instance.
                    if (item instanceof AudioClientClip audio && audio.audio.get().equals(previous.audio.get()))
                    {
                        audio.enabled.set(false);
                    }
                }
            }

            clips.addClip(clip);
        });

        fence(panel);

        panel.cameraEditor.clips.clearSelection();
        panel.cameraEditor.clips.pickClip(clip);
        panel.save();

        return clip;
    }

    /**
     * Does nothing when the panel has no undo handler.
     */
    private static void fence(UIFilmPanel panel)
    {
        if (panel.getUndoHandler() != null)
        {
            panel.getUndoHandler().submitUndo();
            panel.getUndoHandler().getUndoManager().markLastUndoNoMerging();
        }
    }
}
