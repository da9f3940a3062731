package braridor.bbs_mod.film.autoaudio;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.audio.SoundBuffer;
import braridor.bbs_mod.camera.clips.misc.AudioClip;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.forms.forms.utils.ParticleSettings;
import braridor.bbs_mod.resources.Link;
import braridor.bbs_mod.utils.clips.Clip;
import braridor.bbs_mod.utils.keyframes.KeyframeChannel;

import net.minecraft.resources.Identifier;

/**
 * Auto Audio: legt zu jedem Partikel-Emitter einer Replay-Form Audio-Clips mit dem passenden Minecraft-Ton an.
 *
 * <ol>
 * <li>der {@link PartikelEmitterSuche Emitter} liefert den Partikel-Typ und seinen {@code paused}-Kanal,</li>
 * <li>der {@link PartikelSoundKatalog Katalog} liefert den Minecraft-Ton-Identifikator,</li>
 * <li>{@link AutoAudioZuendstellen} liefert die Ticks, an denen der Ton beginnt.</li>
 * </ol>
 *
 * Erzeugte Audio-Clips sind normale Clips. Sie tragen einen Marker mit der Partikel-Herkunft
 * ({@link #herkunft}), unter dem {@link #anwenden} sie vor dem Neuanlegen entfernt.
 */
public class AutoAudio
{
    /**
     * ohneEmitter is true when no replay form held any emitter; abgeschnitten when any emitter hit
     * the ignition cap.
     */
    public record Bericht(int angelegt, int entfernt, Set<String> ohneTon, Set<String> ohneDatei, boolean ohneEmitter, boolean abgeschnitten)
    {
        /**
         * Only the counts decide, so a report that lists only missing sounds or files still counts
         * as empty.
         */
        public boolean leer()
        {
            return this.angelegt == 0 && this.entfernt == 0;
        }
    }

    private AutoAudio()
    {}

    /** Eindeutige Partikel-Herkunft: Replay × Pfad des Emitters in der Replay-Form. */
    public static String herkunft(Replay replay, String emitterPfad)
    {
        // The path is built from part indices, so reordering parts changes the key and old clips
        // no longer match.
        return replay.uuid.get() + "|" + emitterPfad;
    }

    /**
     * Entfernt je Emitter zuerst alle Auto-Audio-Clips seiner Herkunft und legt dann fuer jede Zuendstelle
     * einen neuen Clip an.
     */
    public static Bericht anwenden(Film film, List<Replay> replays)
    {
        int angelegt = 0;
        int entfernt = 0;
        boolean abgeschnitten = false;
        boolean emitterGefunden = false;
        Set<String> ohneTon = new LinkedHashSet<>();
        Set<String> ohneDatei = new LinkedHashSet<>();

        /* Die Filmdauer bestimmt, wie viele Schleifenzyklen bedacht werden. */
        int filmDauer = film.camera.calculateDuration();

        for (Replay replay : replays)
        {
            Form form = replay.form.get();

            // Replays without a form are skipped, and their earlier auto clips stay in place.
            if (form == null)
            {
                continue;
            }

            for (PartikelEmitterSuche.Emitter emitter : PartikelEmitterSuche.finden(form))
            {
                emitterGefunden = true;

                String herkunft = AutoAudio.herkunft(replay, emitter.pfad());

                /* Erst alle alten Clips dieser Herkunft entfernen. */
                entfernt += AutoAudio.alteEntfernen(film, herkunft);

                // Old clips are already removed at this point, so an emitter whose particle has no
                // sound or no file ends up with no clips.
                ParticleSettings settings = emitter.formular().settings.getOriginalValue();
                Identifier soundId = PartikelSoundKatalog.finde(settings);

                if (soundId == null)
                {
                    // Repeated particle ids collapse, and first-seen order is kept.
                    ohneTon.add(String.valueOf(settings.particle));

                    continue;
                }

                Link link = VanillaSoundAuszug.holen(soundId);

                if (link == null)
                {
                    ohneDatei.add(soundId.toString());

                    continue;
                }

                boolean ruhewert = emitter.formular().paused.getOriginalValue();
                KeyframeChannel<Boolean> paused = AutoAudio.pausedKanal(replay, emitter.pausedSchluessel());

                // The looping value is passed as the cycle length; 0 or less means no loop.
                AutoAudioZuendstellen.Ergebnis zuendstellen = AutoAudioZuendstellen.finden(paused, ruhewert, filmDauer, replay.looping.get());
                abgeschnitten |= zuendstellen.abgeschnitten();
                int dauer = AutoAudio.tonDauerInTicks(link);
                // -1 when the replay is not in the film's list, in which case the clip is not made
                // spatial.
                int spielerIndex = film.replays.getList().indexOf(replay);
                String titel = "Auto Audio: " + settings.particle.getPath();

                for (int tick : zuendstellen.ticks())
                {
                    AutoAudio.anlegen(film, link, tick, dauer, herkunft, titel, spielerIndex);
                    angelegt += 1;
                }
            }
        }

        return new Bericht(angelegt, entfernt, ohneTon, ohneDatei, !emitterGefunden, abgeschnitten);
    }

    private static int alteEntfernen(Film film, String herkunft)
    {
        List<Clip> weg = new ArrayList<>();

        for (Clip clip : film.camera.get())
        {
            if (clip instanceof AudioClip audio && herkunft.equals(audio.autoAudio.get()))
            {
                weg.add(clip);
            }
        }

        // Clips are collected first and removed afterwards, so the list is not changed while it is
        // being iterated.
        for (Clip clip : weg)
        {
            film.camera.remove(clip);
        }

        return weg.size();
    }

    private static void anlegen(Film film, Link link, int tick, int dauer, String herkunft, String titel, int replayIndex)
    {
        Clip clip = film.camera.getFactory().create(Link.bbs("audio"));

        if (clip instanceof AudioClip audio)
        {
            audio.audio.set(link);
            // Negative ticks are clamped to 0, and a zero duration is raised to 1.
            audio.tick.set(Math.max(0, tick));
            audio.duration.set(Math.max(1, dauer));
            audio.volume.set(BBSSettings.autoAudioVolume.get());
            audio.title.set(titel);
            audio.autoAudio.set(herkunft);

            /* Raeumlicher Ton: der Clip folgt dem Replay der Partikel-Form. */
            if (BBSSettings.autoAudioSpatial.get() && replayIndex >= 0)
            {
                audio.spatial.set(2);
                audio.spatialSelector.set(replayIndex);
            }

            /* Freie Spur, damit sich ueberlappende Toene nicht kreuzen. */
            audio.layer.set(film.camera.findFreeLayer(audio));

            film.camera.addClip(audio);
        }
    }

    /** Tondauer in Ticks, aufgerundet; 20 Ticks, wenn der Ton nicht geladen werden kann. */
    private static int tonDauerInTicks(Link link)
    {
        try
        {
            SoundBuffer buffer = BBSModClient.getSounds().get(link, false);

            if (buffer == null)
            {
                return 20;
            }

            // For example, 1.03 s * 20 = 20.6, which rounds up to 21 ticks; never below 1.
            return Math.max(1, (int) Math.ceil(buffer.getDuration() * 20F));
        }
        catch (Exception e)
        {
            // Any loading failure falls back to 20 ticks, one second at 20 ticks per second.
            e.printStackTrace();

            return 20;
        }
    }

    /** Der {@code paused}-Keyframe-Kanal des Emitters im Replay, oder {@code null}. */
    @SuppressWarnings("unchecked")
    private static KeyframeChannel<Boolean> pausedKanal(Replay replay, String pausedSchluessel)
    {
        // null when the replay has no channel under this key; the ignition search then uses the
        // rest value.
        return (KeyframeChannel<Boolean>) replay.properties.properties.get(pausedSchluessel);
    }
}
