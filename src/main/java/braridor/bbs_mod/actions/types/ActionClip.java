package braridor.bbs_mod.actions.types;

import java.util.ArrayList;
import java.util.List;

import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.utils.clips.Clip;

import net.minecraft.server.level.ServerPlayer;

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

        for (ActionClip action : startingAt(replay, replayTick, true))
        {
            action.applyClientAction(entity, film, replay, replayTick);
        }
    }

    /**
     * Runs the server clips of the replay that start at the tick (looping counted) by the player
     * that acts for the replay, standing where the replay is at that tick.
     */
    public static void applyActions(Replay replay, ServerPlayer player, Film film, int tick)
    {
        int replayTick = replay.getTick(tick);

        for (ActionClip action : startingAt(replay, replayTick, false))
        {
            action.applyAction(player, film, replay, replayTick);
        }
    }

    /** The enabled clips of the replay, of that side, that start at the replay tick. */
    private static List<ActionClip> startingAt(Replay replay, int replayTick, boolean client)
    {
        List<ActionClip> actions = new ArrayList<>();

        for (Clip clip : replay.actions.get())
        {
            if (clip instanceof ActionClip action && action.isClient() == client && action.enabled.get() && action.tick.get() == replayTick)
            {
                actions.add(action);
            }
        }

        return actions;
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

    /**
     * What a server clip does in the player's level when the film plays its first tick.
     */
    protected void applyAction(ServerPlayer player, Film film, Replay replay, int tick)
    {}
}
