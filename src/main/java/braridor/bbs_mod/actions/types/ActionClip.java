package braridor.bbs_mod.actions.types;

import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.utils.clips.Clip;

/**
 * Clip einer aufgezeichneten Spieleraktion.
 */
public abstract class ActionClip extends Clip
{
    /**
     * Runs the client clips of the replay that start at the tick (the replay's own tick, looping
     * counted) on its actor, as the film plays that tick.
     */
    public static void applyClientActions(Replay replay, IEntity entity, Film film, int tick)
    {
        int replayTick = replay.getTick(tick);

        for (Clip clip : replay.actions.get())
        {
            if (clip instanceof ActionClip action && action.isClient() && action.enabled.get() && action.tick.get() == replayTick)
            {
                action.applyClientAction(entity, film, replay, replayTick);
            }
        }
    }

    /**
     * Clips, die nur der Client ausfuehrt.
     */
    public boolean isClient()
    {
        return false;
    }

    /**
     * What a client clip does when the film plays its first tick.
     */
    protected void applyClientAction(IEntity entity, Film film, Replay replay, int tick)
    {}
}
