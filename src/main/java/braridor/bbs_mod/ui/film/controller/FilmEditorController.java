package braridor.bbs_mod.ui.film.controller;

import braridor.bbs_mod.film.BaseFilmController;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.forms.entities.IEntity;

/**
 * The actors of the film open in the film panel, posed at the panel's playhead. The replay that
 * the user controls keeps the pose the user gives it.
 */
public class FilmEditorController extends BaseFilmController
{
    public final UIFilmController controller;

    public FilmEditorController(Film film, UIFilmController controller)
    {
        super(film);

        this.controller = controller;
    }

    @Override
    protected void updateEntities(int tick)
    {
        int controlled = this.controller.isControlling() ? this.controller.getCurrentReplayIndex() : -1;
        IEntity entity = this.entities.remove(controlled);

        super.updateEntities(tick);

        if (entity != null)
        {
            this.entities.put(controlled, entity);
        }
    }

    /** The playhead is the panel's, and it stands still while the panel doesn't play. */
    @Override
    public void update()
    {
        this.paused = !this.controller.panel.isRunning();
        this.tick = this.controller.panel.getCursor();
        this.updateEntities(this.tick);

        if (this.controller.panel.isRunning())
        {
            this.applyClientActions(this.tick);
        }
    }
}
