/*
 * Tests the film data on its own, without a panel: keyframe channels, clip splitting, undo
 * merging, and the round trip through the string save format. The game is booted once for the
 * whole class. Each test then builds its own channel, film or undo manager.
 */
package braridor.bbs_mod.film;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.List;

import braridor.bbs_mod.camera.clips.modifiers.TrackerClip;
import braridor.bbs_mod.data.DataToString;
import braridor.bbs_mod.data.types.IntType;
import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.settings.values.core.ValueGroup;
import braridor.bbs_mod.ui.film.utils.undo.ValueChangeUndo;
import braridor.bbs_mod.utils.DataPath;
import braridor.bbs_mod.utils.clips.Clip;
import braridor.bbs_mod.utils.interps.Interpolations;
import braridor.bbs_mod.utils.keyframes.KeyframeChannel;
import braridor.bbs_mod.utils.keyframes.factories.KeyframeFactories;
import braridor.bbs_mod.utils.undo.UndoManager;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules the film panel rests on: keyframe order and interpolation, clip cutting, undo merging
 * and the film's save format.
 */
class FilmDataTest
{
    @BeforeAll
    static void start()
    {
        // Runs once before the first test, not before each one.
        Main.boot();
    }

    @Test
    void keyframesStaySortedAndInterpolate()
    {
        KeyframeChannel<Double> channel = new KeyframeChannel<>("x", KeyframeFactories.DOUBLE);

        channel.insert(20, 10D);
        channel.insert(0, 0D);
        channel.insert(10, 2D);
        // A second insert at tick 10 replaces that key's value (2 becomes 4) rather than adding a
        // key. So the channel keeps three keys, and the interpolation below uses 4.
        channel.insert(10, 4D);

        assertEquals(List.of(0F, 10F, 20F), channel.getKeyframes().stream().map((k) -> k.getTick()).toList());
        // Tick 5 lies halfway between 0 at tick 0 and 4 at tick 10, which gives 2. Tick 15 lies
        // halfway between 4 and 10, which gives 7.
        assertEquals(2D, channel.interpolate(5, 0D), 1e-9);
        assertEquals(7D, channel.interpolate(15, 0D), 1e-9);
        assertEquals(10D, channel.interpolate(99, 0D), 1e-9, "held after the last key");

        // Index 1 is the key at tick 10 after sorting. With constant interpolation, its value 4
        // holds until tick 20, even at tick 19.
        channel.getKeyframes().get(1).getInterpolation().setInterp(Interpolations.CONST);
        assertEquals(4D, channel.interpolate(19, 0D), 1e-9, "constant until the next key");
    }

    @Test
    void cuttingAClipSplitsItsDuration()
    {
        Film film = new Film();
        Clip clip = new TrackerClip();

        clip.tick.set(10);
        clip.duration.set(30);
        film.camera.addClip(clip);

        // The cut point is 12 ticks after the clip's start. The first part keeps tick 10 with
        // duration 12. The new part starts at 10 + 12 = 22 and keeps the remaining 30 − 12 = 18
        // ticks.
        Clip after = clip.breakDown(12);

        assertEquals(List.of(10, 12), List.of(clip.tick.get(), clip.duration.get()));
        assertEquals(List.of(22, 18), List.of(after.tick.get(), after.duration.get()));
        assertInstanceOf(TrackerClip.class, after);
    }

    @Test
    void changesOfOnePathMergeUntilMarked()
    {
        UndoManager<ValueGroup> manager = new UndoManager<>();
        DataPath path = new DataPath("camera");

        // Both changes are to the same path, so the second merges into the first and only one undo
        // entry exists.
        manager.pushUndo(new ValueChangeUndo(path, new IntType(1), new IntType(2)));
        manager.pushUndo(new ValueChangeUndo(path, new IntType(2), new IntType(3)));
        assertEquals(1, manager.getTotalUndos());

        // Marking the last entry stops the next change from merging, even though it is to the same
        // path, so a second entry appears.
        manager.markLastUndoNoMerging();
        manager.pushUndo(new ValueChangeUndo(path, new IntType(3), new IntType(4)));
        assertEquals(2, manager.getTotalUndos());
    }

    @Test
    void filmSurvivesItsSaveFormat()
    {
        Film film = new Film();
        Clip clip = new TrackerClip();

        clip.tick.set(8);
        film.camera.addClip(clip);
        film.replays.addReplay().label.set("alex");
        film.markers.setzeBei(14);

        Film loaded = new Film();
        // Goes from data to a string, parses it back, and loads it into a fresh film. The asserts
        // then check that the clip's subtype and tick, the replay's label and the marker's tick
        // all survive.
        loaded.fromData((MapType) DataToString.fromString(DataToString.toString(film.toData())));

        assertInstanceOf(TrackerClip.class, loaded.camera.get().get(0));
        assertEquals(8, loaded.camera.get().get(0).tick.get());
        assertEquals("alex", loaded.replays.getList().get(0).label.get());
        assertEquals(14, loaded.markers.getList().get(0).tick.get());
    }
}
