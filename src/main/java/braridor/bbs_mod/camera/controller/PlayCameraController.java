package braridor.bbs_mod.camera.controller;

import io.netty.util.collection.IntObjectMap;

import braridor.bbs_mod.camera.Camera;
import braridor.bbs_mod.camera.clips.CameraClipContext;
import braridor.bbs_mod.camera.data.Position;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.utils.clips.Clip;

/**
 * Plays a film's camera: at its tick the enabled camera clips there are applied from the lowest
 * layer up, each on top of what the ones below left in the position.
 */
public class PlayCameraController implements ICameraController
{
    public final CameraClipContext context = new CameraClipContext();
    public final Position position = new Position();

    protected Film film;
    protected int tick;

    public PlayCameraController(Film film)
    {
        this.film = film;
    }

    public Film getFilm()
    {
        return this.film;
    }

    /** The clip context of the last application (its tick and transition). */
    public CameraClipContext getContext()
    {
        return this.context;
    }

    public int getTick()
    {
        return this.tick;
    }

    public void setTick(int tick)
    {
        this.tick = tick;
    }

    /** The film's entities by replay index, which camera clips can follow. */
    public void setEntities(IntObjectMap<IEntity> entities)
    {
        this.context.entities = entities;
    }

    /**
     * Works out {@link #position} at the tick: starts from the origin with the default field of
     * view and applies every enabled camera clip there in layer order.
     *
     * @return whether a clip was applied
     */
    public boolean apply(int tick, float transition)
    {
        Film film = this.getFilm();

        this.position.set(Position.ZERO);

        if (film == null)
        {
            return false;
        }

        boolean applied = false;

        this.context.setup(film.camera, tick, transition);

        for (Clip clip : film.camera.getClips(tick))
        {
            if (clip.enabled.get())
            {
                applied |= this.context.apply(clip, this.position);
            }
        }

        return applied;
    }

    @Override
    public void setup(Camera camera, float transition)
    {
        this.apply(this.getTick(), transition);
        this.position.apply(camera);
    }

    @Override
    public int getPriority()
    {
        return 10;
    }

    @Override
    public void update()
    {
        this.tick += 1;
    }
}
