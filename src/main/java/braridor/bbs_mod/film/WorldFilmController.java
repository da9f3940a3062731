package braridor.bbs_mod.film;

import braridor.bbs_mod.film.replays.Replay;

/**
 * Plays a film in the world from a tick to the end of its camera clips; the replay with the
 * exception index (the one being recorded, -1 for none) gets no actor.
 */
public class WorldFilmController extends BaseFilmController
{
    public final int exception;

    public WorldFilmController(Film film, int tick, int exception)
    {
        super(film);

        this.tick = Math.max(0, tick);
        this.exception = exception;
        this.createEntities();
    }

    @Override
    protected boolean hasEntity(int index, Replay replay)
    {
        return index != this.exception && super.hasEntity(index, replay);
    }

    @Override
    public boolean hasFinished()
    {
        return this.tick > this.film.camera.calculateDuration() && this.exception < 0;
    }
}
