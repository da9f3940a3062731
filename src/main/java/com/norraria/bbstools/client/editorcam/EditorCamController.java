package com.norraria.bbstools.client.editorcam;

import java.util.List;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.camera.Camera;
import braridor.bbs_mod.camera.controller.ICameraController;
import braridor.bbs_mod.film.BaseFilmController;
import braridor.bbs_mod.film.replays.Replay;

/**
 * Editor-camera controller.
 *
 * Installed via the F8 cycle (see {@link EditorCamHandler}); samples a
 * {@link Replay}'s position/rotation keyframes at the current film tick
 * and overrides the camera with them. When no Replay is selected the
 * camera is left untouched.
 */
public class EditorCamController implements ICameraController
{
    private Replay replay;

    public void setReplay(Replay replay)
    {
        this.replay = replay;
    }

    public Replay getReplay()
    {
        return this.replay;
    }

    @Override
    public int getPriority()
    {
        return 5;
    }

    @Override
    public void setup(Camera camera, float transition)
    {
        if (this.replay == null || camera == null) return;

        int tick = currentFilmTick();

        try
        {
            double x = this.replay.keyframes.x.interpolate(tick).doubleValue();
            double y = this.replay.keyframes.y.interpolate(tick).doubleValue();
            double z = this.replay.keyframes.z.interpolate(tick).doubleValue();
            double yaw = this.replay.keyframes.yaw.interpolate(tick).doubleValue();
            double pitch = this.replay.keyframes.pitch.interpolate(tick).doubleValue();

            camera.position.set(x, y, z);
            /* camera.rotation.set(pitch, yaw, roll=0). */
            camera.rotation.set((float) pitch, (float) yaw, 0f);
        }
        catch (Throwable t)
        {
            /* ignore keyframe evaluation failures */
        }
    }

    /** Returns the tick of the last active film controller, else 0. */
    private static int currentFilmTick()
    {
        try
        {
            List<BaseFilmController> ctls = BBSModClient.getFilms().getControllers();
            if (ctls == null || ctls.isEmpty()) return 0;
            return ctls.get(ctls.size() - 1).getTick();
        }
        catch (Throwable t)
        {
            return 0;
        }
    }
}
