package braridor.bbs_mod.actions;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.film.BaseFilmController;
import braridor.bbs_mod.film.Film;

/**
 * A film that the film panel has the integrated server play, from the tick it was (re)started at.
 */
public class ActionPlayer
{
    public final Film film;
    public final int tick;

    public ActionPlayer(Film film, int tick)
    {
        this.film = film;
        this.tick = tick;
    }

    /** Makes the actors of the controllers that show this film anew, so a change of its replays shows. */
    public void updateReplayEntities()
    {
        for (BaseFilmController controller : BBSModClient.getFilms().getControllers())
        {
            if (controller.film == this.film)
            {
                controller.createEntities();
            }
        }
    }
}
