package braridor.bbs_mod.camera.controller;

import braridor.bbs_mod.camera.Camera;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.ui.film.UIFilmPanel;

/**
 * The film panel's runner: plays the open film's camera at the panel's playhead ({@link #ticks}),
 * which moves while the panel plays.
 */
public class RunnerCameraController extends PlayCameraController
{
    public final UIFilmPanel panel;

    /** The playhead at the last tick or frame. */
    public int ticks;

    public RunnerCameraController(UIFilmPanel panel)
    {
        super(null);

        this.panel = panel;
    }

    @Override
    public Film getFilm()
    {
        return this.panel.getData();
    }

    @Override
    public int getTick()
    {
        return this.ticks = this.panel.getCursor();
    }

    @Override
    public void setTick(int tick)
    {
        this.panel.setCursor(tick);
        this.ticks = this.panel.getCursor();
    }

    public boolean isRunning()
    {
        return this.panel.isRunning();
    }

    @Override
    public void setup(Camera camera, float transition)
    {
        super.setup(camera, this.isRunning() ? transition : 0F);
    }

    /** The panel moves the playhead; the runner only follows it. */
    @Override
    public void update()
    {
        this.ticks = this.panel.getCursor();
    }
}
