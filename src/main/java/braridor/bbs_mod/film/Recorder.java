package braridor.bbs_mod.film;

import java.util.List;

import braridor.bbs_mod.actions.ActionManager;
import braridor.bbs_mod.actions.types.ActionClip;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.film.replays.ReplayKeyframes;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.utils.keyframes.Keyframe;
import braridor.bbs_mod.utils.keyframes.KeyframeChannel;

/**
 * Records the player into a replay of a film: after a countdown it writes the player's position
 * and rotations into its own keyframes once a tick, from the tick it started at. Applied to the
 * replay, they replace the replay's keyframes over the recorded ticks.
 */
public class Recorder
{
    /** Ticks before the recording starts (one second). */
    public static final int COUNTDOWN = 20;

    public final Film film;
    public final int replayId;
    public final int initialTick;
    public final ReplayKeyframes keyframes = new ReplayKeyframes("keyframes");

    /** Ticks left until the recording starts; 0 or less once it runs. */
    public int countdown = COUNTDOWN;

    /** The player's actions (item drops, commands, blocks, attacks …) recorded along, or null. */
    public ActionManager.ActionRecorder actions;

    private int tick;

    public Recorder(Film film, int replayId, int tick)
    {
        this.film = film;
        this.replayId = replayId;
        this.initialTick = Math.max(0, tick);
        this.tick = this.initialTick;
    }

    /** The film tick that is recorded next. */
    public int getTick()
    {
        return this.tick;
    }

    /** Whether the countdown still runs or nothing was recorded yet. */
    public boolean hasNotStarted()
    {
        return this.countdown > 0 || this.tick == this.initialTick;
    }

    /** The recorded replay, or null when the film has no replay with that index. */
    public Replay getReplay()
    {
        List<Replay> replays = this.film.replays.getList();

        return this.replayId >= 0 && this.replayId < replays.size() ? replays.get(this.replayId) : null;
    }

    /** Once per client tick: counts down, then records the entity (the player) at the tick. */
    public void update(IEntity entity)
    {
        if (this.countdown > 0)
        {
            this.countdown -= 1;

            return;
        }

        if (entity == null)
        {
            return;
        }

        this.keyframes.x.insert(this.tick, entity.getX());
        this.keyframes.y.insert(this.tick, entity.getY());
        this.keyframes.z.insert(this.tick, entity.getZ());
        this.keyframes.yaw.insert(this.tick, (double) entity.getYaw());
        this.keyframes.pitch.insert(this.tick, (double) entity.getPitch());
        this.keyframes.headYaw.insert(this.tick, (double) entity.getHeadYaw());
        this.keyframes.bodyYaw.insert(this.tick, (double) entity.getBodyYaw());
        this.tick += 1;

        if (this.actions != null)
        {
            this.actions.tick = this.tick;
        }
    }

    /**
     * Writes the recording into the replay: its keyframes inside the recorded ticks are replaced
     * by the recorded ones; keyframes outside stay.
     *
     * @return whether anything was written
     */
    public boolean applyTo(Replay replay)
    {
        if (replay == null || this.hasNotStarted())
        {
            return false;
        }

        List<KeyframeChannel<?>> recorded = this.keyframes.getChannels();
        List<KeyframeChannel<?>> target = replay.keyframes.getChannels();

        for (int i = 0; i < recorded.size() && i < target.size(); i++)
        {
            copy(recorded.get(i), target.get(i), this.initialTick, this.tick);
        }

        if (this.actions != null)
        {
            for (ActionClip clip : this.actions.clips)
            {
                replay.actions.addClip(clip);
            }
        }

        return true;
    }

    @SuppressWarnings("unchecked")
    private static <T> void copy(KeyframeChannel<?> from, KeyframeChannel<T> to, int start, int end)
    {
        List<Keyframe<T>> keyframes = to.getKeyframes();

        for (int i = keyframes.size() - 1; i >= 0; i--)
        {
            float tick = keyframes.get(i).getTick();

            if (tick >= start && tick < end)
            {
                to.remove(i);
            }
        }

        for (Keyframe<?> keyframe : from.getKeyframes())
        {
            to.insert(keyframe.getTick(), (T) keyframe.getValue());
        }
    }
}
