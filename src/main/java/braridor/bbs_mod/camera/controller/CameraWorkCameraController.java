package braridor.bbs_mod.camera.controller;

import braridor.bbs_mod.camera.Camera;
import braridor.bbs_mod.film.BaseFilmController;
import braridor.bbs_mod.film.Film;

/**
 * The camera work of a film played in the world: the film's camera at its controller's tick,
 * following the controller's entities.
 */
public class CameraWorkCameraController extends PlayCameraController
{
    public final BaseFilmController controller;

    public CameraWorkCameraController(BaseFilmController controller)
    {
        super(controller.film);

        this.controller = controller;
    }

    @Override
    public Film getFilm()
    {
        return this.controller.film;
    }

    @Override
    public int getTick()
    {
        return Math.max(0, this.controller.getTick());
    }

    @Override
    public void setup(Camera camera, float transition)
    {
        this.setEntities(this.controller.getEntities());
        super.setup(camera, this.controller.paused ? 0F : transition);
    }

    /** The controller moves the tick. */
    @Override
    public void update()
    {}
}
