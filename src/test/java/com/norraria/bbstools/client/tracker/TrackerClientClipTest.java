/*
 * Tests that the tracker camera clip places the camera at the tracked actor's eyes and turns its
 * offset with the actor's head yaw. A film with one moving replay and a camera clip is built, the
 * cursor is set and one tick is run before the camera is read. The clip is removed from the film
 * afterwards.
 */
package com.norraria.bbstools.client.tracker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import braridor.bbs_mod.camera.Camera;
import braridor.bbs_mod.camera.data.Point;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.ui.Bedienung;
import braridor.bbs_mod.ui.film.UIFilmPanel;

import net.minecraft.client.main.Main;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/**
 * The companion's tracker camera clip in a film: its camera follows the tracked replay's actor.
 */
class TrackerClientClipTest
{
    @Test
    void handModeCameraSitsAtTheActorsEyesWithTheOffsetTurnedByItsHead() throws Exception
    {
        UIFilmPanel panel = Bedienung.neuerFilm(Bedienung.dashboard(), "tracker_film");
        panel.replayEditor.replaysList.replays.addReplay();

        Replay replay = panel.replayEditor.getReplay();
        replay.keyframes.x.insert(0, 10.5D);
        // 20 blocks in 20 ticks, so x is 20.5 at tick 10 and 30.5 at tick 20.
        replay.keyframes.x.insert(20, 30.5D);
        replay.keyframes.y.insert(0, 64D);
        replay.keyframes.z.insert(0, 20.5D);
        replay.keyframes.headYaw.insert(0, 90D);
        // Entities are created after the keyframes are set, so the actor exists for the clip to
        // follow.
        panel.getController().createEntities();

        BBSToolsTrackerClientClip clip = new BBSToolsTrackerClientClip();
        clip.duration.set(40);
        clip.showHand.set(true);
        clip.offset.set(new Point(1, 0, 0));
        panel.getData().camera.addClip(clip);

        try
        {
            IEntity actor = panel.getController().getEntities().get(0);
            Camera camera = panel.getCamera();

            /* Head turned 90 degrees: the offset's x goes along +z (paused, the camera meets a new pose a tick later) */
            panel.setCursor(10);
            Main.input("tick 1");
            // x 20.5 comes from the keyframes; the offset of 1 on x, turned by the 90 degree head
            // yaw, adds 1 to z, giving 21.5.
            assertEquals(0D, new Vector3d(20.5, 64 + actor.getEyeHeight(), 21.5).distance(camera.position), 1E-3, camera.position.toString());
            assertEquals(270F, (float) Math.toDegrees(camera.rotation.y), 1E-3F);

            panel.setCursor(20);
            Main.input("tick 1");
            assertEquals(30.5, camera.position.x, 1E-3);
        }
        finally
        {
            // Removing the clip keeps the shared film free of it even when an assertion fails.
            panel.getData().camera.remove(clip);
        }
    }
}
