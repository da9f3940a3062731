package braridor.bbs_mod.actions;

import java.util.HashMap;
import java.util.Map;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.actions.types.ActionClip;
import braridor.bbs_mod.entity.ActorEntity;
import braridor.bbs_mod.film.BaseFilmController;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.entities.MCEntity;

import net.minecraft.server.level.ServerLevel;

/**
 * A film that the film panel has the integrated server play, from the tick it was (re)started at
 * to the end of its camera clips: each server tick the server clips of its enabled replays run at
 * their tick, done by a player without a client that stands where the replay is, and every replay
 * with Actor on has an actor in the level that follows its keyframes until the film stops.
 */
public class ActionPlayer
{
    public final Film film;
    /** The film tick played next. */
    public int tick;

    private SuperFakePlayer player;
    private final Map<Replay, ActorEntity> actors = new HashMap<>();

    public ActionPlayer(Film film, int tick)
    {
        this.film = film;
        this.tick = tick;
    }

    /** The actor of the replay in the level, or null. */
    public ActorEntity getActor(Replay replay)
    {
        return this.actors.get(replay);
    }

    /** Plays the tick in the level and moves on; true once the film is over. */
    public boolean update(ServerLevel level)
    {
        if (this.player == null)
        {
            this.player = new SuperFakePlayer(level);
        }

        for (Replay replay : this.film.replays.getList())
        {
            boolean plays = replay.enabled.get() && !replay.isGroup.get();
            int replayTick = replay.getTick(this.tick);
            ActorEntity actor = this.actors.get(replay);

            /* preview-only replays are never actors */
            if (plays && replay.actor.get() && !replay.nurVorschau.get())
            {
                if (actor == null)
                {
                    actor = new ActorEntity(BBSMod.ACTOR_ENTITY, level);
                    actor.replay = replay;
                    actor.setForm(replay.form.get());
                    replay.keyframes.apply(replayTick, new MCEntity(actor));
                    level.addFreshEntity(actor);
                    this.actors.put(replay, actor);
                }

                replay.keyframes.apply(replayTick, new MCEntity(actor));
            }
            else if (actor != null)
            {
                actor.discard();
                this.actors.remove(replay);
            }

            if (plays)
            {
                replay.keyframes.apply(replayTick, new MCEntity(this.player));
                ActionClip.applyActions(replay, this.player, this.film, this.tick);
            }
        }

        this.tick += 1;

        return this.tick > this.film.camera.calculateDuration();
    }

    /** Takes the actors out of the level. */
    public void stop()
    {
        for (ActorEntity actor : this.actors.values())
        {
            actor.discard();
        }

        this.actors.clear();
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
