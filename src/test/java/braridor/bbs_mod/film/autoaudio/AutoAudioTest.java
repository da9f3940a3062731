/*
 * Tests the auto audio action by driving the real UI. Before each test, a new dashboard and film
 * are opened and a one-byte sound file is written to the audio folder. `menu` presses and releases
 * mouse button 1 at a height in the replay list to open its context menu, and `Bedienung.waehle`
 * picks an entry by its label. `particleReplay` adds a replay through that menu and keyframes the
 * emitter's paused channel. `autoAudio` opens the menu on the first row and runs the action.
 * `audioTicks` reads back the ticks of the clips the action made. The after-each hook closes the
 * menu and clears notifications so that the next test starts with none.
 */
package braridor.bbs_mod.film.autoaudio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.camera.clips.misc.AudioClip;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.forms.BodyPart;
import braridor.bbs_mod.forms.forms.ModelForm;
import braridor.bbs_mod.forms.forms.VanillaParticleForm;
import braridor.bbs_mod.ui.Bedienung;
import braridor.bbs_mod.ui.dashboard.UIDashboard;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.film.replays.AutoAudioAktion;
import braridor.bbs_mod.ui.film.replays.UIReplayList;
import braridor.bbs_mod.utils.keyframes.KeyframeChannel;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Auto audio from the replay list's context menu: audio clips at the ignition ticks of a particle
 * emitter whose emission (the paused property) is keyframed.
 */
class AutoAudioTest
{
    /**
     * All three fields are set afresh by `newFilm` before each test.
     */
    UIDashboard dashboard;
    UIFilmPanel panel;
    UIReplayList list;

    @BeforeEach
    void newFilm() throws Exception
    {
        this.dashboard = Bedienung.dashboard();
        this.panel = Bedienung.neuerFilm(this.dashboard, "auto_audio_film");
        this.list = this.panel.replayEditor.replaysList.replays;

        /* The sound file as an earlier run copied it from the game's resource packs */
        File ogg = new File(BBSMod.getAudioFolder(), "auto_audio_item_firecharge_use.ogg");
        ogg.getParentFile().mkdirs();
        // Only one byte is written. The tests check the clip's link and tick, never the sound
        // itself.
        Files.write(ogg.toPath(), new byte[] {1});
    }

    @AfterEach
    void closeMenus()
    {
        this.dashboard.context.closeContextMenu();
        this.dashboard.context.notifications.clear();
    }

    Film film()
    {
        return this.panel.getData();
    }

    /** Adds a replay from the menu, with a flame emitter paused at these ticks (true) or not. */
    Replay particleReplay(Object... pausedKeys)
    {
        // Five pixels above the list's bottom edge lies empty space below the rows. As the last
        // test shows, the menu there offers only "Add replay".
        this.menu(this.list.area.ey() - 5);
        Bedienung.waehle(this.dashboard, "Add replay");

        // Index 0 works because a new film holds no other replay.
        Replay replay = this.film().replays.getList().get(0);
        VanillaParticleForm form = new VanillaParticleForm();
        replay.form.set(form);
        KeyframeChannel<Boolean> paused = replay.properties.getOrCreate(form, "paused");

        // The arguments are read as tick/value pairs. An odd count would index past the end, and
        // arguments of the wrong type fail their casts.
        for (int i = 0; i < pausedKeys.length; i += 2)
        {
            paused.insert((Integer) pausedKeys[i], (Boolean) pausedKeys[i + 1]);
        }

        return replay;
    }

    void menu(int y)
    {
        // Both events use the list's horizontal centre, so only `y` decides which row, or empty
        // space, gets the click.
        Main.input("click " + this.list.area.mx() + " " + y + " 1");
        Main.input("release " + this.list.area.mx() + " " + y + " 1");
    }

    void autoAudio()
    {
        // The list's top plus half a row height is the middle of the first row. That selects the
        // replay, and the menu then offers the auto audio entry.
        this.menu(this.list.area.y + this.list.scroll.scrollItemSize / 2);
        Bedienung.waehle(this.dashboard, AutoAudioAktion.AUTO_AUDIO.get());
    }

    List<Integer> audioTicks()
    {
        // Only clips whose `autoAudio` field is non-empty count, so audio clips added by hand are
        // left out of the result.
        return this.film().camera.get().stream().filter((c) -> c instanceof AudioClip a && !a.autoAudio.get().isEmpty()).map((c) -> c.tick.get()).toList();
    }

    @Test
    void audioClipsStartAtTheEmittersIgnitions()
    {
        // An ignition is a change from paused true to false. That happens at ticks 20 and 60, but
        // not at 0 or 40.
        this.particleReplay(0, true, 20, false, 40, true, 60, false);
        this.autoAudio();

        assertEquals(List.of(20, 60), this.audioTicks());
        AudioClip clip = (AudioClip) this.film().camera.get().get(0);
        // The first clip in the camera is the one at tick 20. Its link points into the assets
        // audio folder at the file written in `newFilm`.
        assertEquals("assets:audio/auto_audio_item_firecharge_use.ogg", clip.audio.get().toString());
        assertTrue(this.dashboard.context.notifications.stream().anyMatch((n) -> n.message().get().equals("Auto audio: 2 clips added, 0 removed")));
    }

    @Test
    void rerunReplacesTheOldAutoClipsAndKeepsOthers()
    {
        this.particleReplay(0, true, 20, false);
        AudioClip own = new AudioClip();
        own.tick.set(5);
        this.film().camera.addClip(own);

        // Running twice must not double the clips. The second run removes the first run's auto
        // clip and adds it again ("0 removed" only holds for the first run of a film).
        this.autoAudio();
        this.autoAudio();

        assertEquals(List.of(20), this.audioTicks());
        // Two clips remain: the hand-added clip at tick 5, and the single auto clip at 20.
        assertEquals(2, this.film().camera.get().size());
    }

    @Test
    void loopingReplayIgnitesEveryCycle()
    {
        Replay replay = this.particleReplay(0, true, 10, false, 39, true);
        // With a 40-tick loop, the ignition at tick 10 recurs at 50 and 90. With the 100-tick clip
        // in the camera, the next cycle at 130 gets no clip.
        replay.looping.set(40);
        AudioClip own = new AudioClip();
        own.duration.set(100);
        this.film().camera.addClip(own);

        this.autoAudio();

        assertEquals(List.of(10, 50, 90), this.audioTicks());
    }

    @Test
    void anEmitterInABodyPartIsKeyframedByItsPartPath()
    {
        Replay replay = this.particleReplay();
        ModelForm model = new ModelForm();
        BodyPart part = new BodyPart("0");

        part.form.set(replay.form.get());
        model.parts.add(part);
        replay.form.set(model);

        // The property is keyed on the outer model form, with the body part's id as a path prefix.
        // So `0/paused` addresses the emitter inside part "0".
        KeyframeChannel<Boolean> paused = replay.properties.getOrCreate(model, "0/paused");

        paused.insert(0, true);
        paused.insert(30, false);
        this.autoAudio();

        assertEquals(List.of(30), this.audioTicks());
    }

    @Test
    void noReplaySelectedOffersNoAutoAudio()
    {
        // With no replay in the film, the click lands on empty space. The menu there lists only
        // "Add replay", not the auto audio action.
        this.menu(this.list.area.ey() - 5);

        assertEquals(List.of("Add replay"), Bedienung.menue(this.dashboard));
    }
}
