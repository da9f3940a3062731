/*
 * Keeps each timer cue linked to two label replays that mark its start and end, by storing those
 * replays' identifiers on the cue. create, rename and remove make their changes inside
 * BaseValue.edit callbacks on the film. Endpoints are looked up by scanning the film's replays for
 * the stored identifier, so a missing replay gives null rather than an exception. error reports
 * the first rule a cue breaks, and isStaticEndpoint tells whether an endpoint replay holds no
 * motion beyond tick 0.
 */
package braridor.bbs_mod.film.markers;

import java.util.ArrayList;
import java.util.List;

import braridor.bbs_mod.camera.data.Point;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.forms.LabelForm;
import braridor.bbs_mod.settings.values.base.BaseValue;
import braridor.bbs_mod.utils.keyframes.Keyframe;
import braridor.bbs_mod.utils.keyframes.KeyframeChannel;

/** Owns the complete authored lifecycle for timer cues and their endpoints. */
public final class TimerCueActions
{
    private TimerCueActions()
    {}

    /** Creates a cue with two label replays as its endpoints. */
    public static TimerCue create(Film film, int startTick, Point startPoint, Point endPoint)
    {
        /* Keeps startTick + 40 from overflowing. */
        int maxStart = 2147483607;

        // The bound equals Integer.MAX_VALUE minus 40. Any non-finite coordinate (NaN or infinity)
        // or a bad tick throws before BaseValue.edit runs, so a rejected call leaves the film
        // unchanged.
        if (film == null || startTick < 0 || startTick > maxStart || startPoint == null || endPoint == null
            || !Double.isFinite(startPoint.x) || !Double.isFinite(startPoint.y) || !Double.isFinite(startPoint.z)
            || !Double.isFinite(endPoint.x) || !Double.isFinite(endPoint.y) || !Double.isFinite(endPoint.z))
        {
            throw new IllegalArgumentException("No film or invalid cue start tick");
        }

        // A one-element array lets the lambda hand back the new cue, because a lambda can only
        // capture effectively final locals.
        TimerCue[] created = new TimerCue[1];

        BaseValue.edit(film, root ->
        {
            TimerCue cue = root.timerCues.addCue();
            // Counts the list after the cue was added, so the first cue is named "Cue 1".
            cue.label.set("Cue " + root.timerCues.getList().size());
            cue.startTick.set(startTick);
            // The default length is 40 ticks, which is 2 seconds at 20 ticks per second.
            cue.endTick.set(startTick + 40);

            // The label is set before the endpoints are built because their text is derived from
            // it. The start replay is added to the film before the end replay.
            Replay start = endpoint(root, cue, false, startPoint);
            Replay end = endpoint(root, cue, true, endPoint);
            cue.startReplay.set(start.uuid.get());
            cue.endReplay.set(end.uuid.get());
            created[0] = cue;
        });

        return created[0];
    }

    /** Renames the cue and the labels of its endpoints. */
    public static void rename(Film film, TimerCue cue, String label)
    {
        BaseValue.edit(film, root ->
        {
            cue.label.set(label);

            // Edge 0 is the start and edge 1 the end. An endpoint that is missing or whose form is
            // no longer a label is skipped, and the cue is still renamed.
            for (int edge = 0; edge < 2; edge++)
            {
                boolean endEdge = edge == 1;
                Replay replay = endpoint(root, cue, endEdge);

                if (replay == null || !(replay.form.get() instanceof LabelForm form))
                {
                    continue;
                }

                String displayLabel = label + (endEdge ? " END" : " START");

                replay.label.set(displayLabel);
                form.text.set(displayLabel);
            }
        });
    }

    /** Builds one endpoint as a preview-only label replay. */
    private static Replay endpoint(Film film, TimerCue cue, boolean end, Point point)
    {
        LabelForm label = new LabelForm();
        Replay replay = film.replays.addReplay();
        String text = cue.label.get() + (end ? " END" : " START");
        int color = end ? cue.endColor.get() : cue.startColor.get();

        label.text.set(text);
        label.billboard.set(true);
        label.shaderShadow.set(false);
        label.transform.get().scale.set(0.5F);
        // The background is a translucent black behind the cue's color, so the text stays readable
        // over the scene.
        label.color.get().set(color, true);
        label.background.get().set(0xB0000000, true);

        /* Seeds the transform property with the form's initial transform. */
        replay.form.set(label);
        replay.properties.getOrCreate(label, "transform").insert(0F, label.transform.get().copy());

        replay.label.set(text);
        // The replay label color drops the alpha byte, e.g. 0xFF4EC1FF becomes 0x4EC1FF.
        replay.labelColor.set(color & 0x00FFFFFF);
        // error() rejects an endpoint unless this preview-only flag stays set.
        replay.nurVorschau.set(true);
        replay.shadow.set(false);
        replay.category.set("Timer cues");
        // Each position axis gets a single keyframe at tick 0, the layout isStaticEndpoint
        // accepts.
        replay.keyframes.x.insert(0F, point.x);
        replay.keyframes.y.insert(0F, point.y);
        replay.keyframes.z.insert(0F, point.z);

        return replay;
    }

    /**
     * Finds the first replay whose identifier equals the one stored on the cue for that edge, or
     * null if none matches.
     */
    public static Replay endpoint(Film film, TimerCue cue, boolean end)
    {
        String uuid = end ? cue.endReplay.get() : cue.startReplay.get();

        for (Replay replay : film.replays.getList())
        {
            if (uuid.equals(replay.uuid.get()))
            {
                return replay;
            }
        }

        return null;
    }

    /** Returns the first validation problem of a cue, or an empty string. */
    public static String error(Film film, TimerCue cue)
    {
        // Checks run in a fixed order and only the first problem is returned: timing first, then
        // the START replay, then the END replay, then whether the two differ.
        String timing = cue.timingError();

        if (!timing.isEmpty())
        {
            return timing;
        }

        for (int edge = 0; edge < 2; edge++)
        {
            boolean endEdge = edge == 1;
            Replay replay = endpoint(film, cue, endEdge);
            String name = endEdge ? "END" : "START";

            if (replay == null)
            {
                return "Missing " + name + " replay";
            }

            if (!replay.enabled.get() || !(replay.form.get() instanceof LabelForm))
            {
                return name + " replay must be enabled and use a Label form";
            }

            if (replay.actor.get() || replay.fp.get() || !replay.nurVorschau.get())
            {
                return name + " replay must stay preview-only (not an actor or first-person replay)";
            }
        }

        // When both identifiers point at the same replay, that replay passes the per-edge checks
        // twice, so this case is caught only here.
        if (cue.startReplay.get().equals(cue.endReplay.get()))
        {
            return "START and END must be different replays";
        }

        return "";
    }

    /**
     * True when any cue names this replay as its start or end.
     */
    public static boolean isEndpoint(Film film, Replay replay)
    {
        for (TimerCue cue : film.timerCues.getList())
        {
            if (replay.uuid.get().equals(cue.startReplay.get()) || replay.uuid.get().equals(cue.endReplay.get()))
            {
                return true;
            }
        }

        return false;
    }

    /** True when the replay is a timer endpoint whose channels hold at most
     * one keyframe each, placed at tick 0. */
    public static boolean isStaticEndpoint(Film film, Replay replay)
    {
        if (film == null || replay == null || !isEndpoint(film, replay))
        {
            return false;
        }

        for (KeyframeChannel<?> channel : replay.keyframes.getChannels())
        {
            if (!staticChannel(channel))
            {
                return false;
            }
        }

        for (KeyframeChannel<?> channel : replay.properties.properties.values())
        {
            if (!staticChannel(channel))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * At most one keyframe, and only at tick 0, counts as static, and an empty channel counts as
     * static too.
     */
    private static boolean staticChannel(KeyframeChannel<?> channel)
    {
        if (channel.getKeyframes().size() > 1)
        {
            return false;
        }

        for (Keyframe<?> keyframe : channel.getKeyframes())
        {
            if (keyframe.getTick() != 0F)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * The form check runs before BaseValue.edit, so a refusal throws with the cue and both replays
     * still in place. A missing endpoint does not block removal.
     */
    public static void remove(Film film, TimerCue cue)
    {
        Replay start = endpoint(film, cue, false);
        Replay end = endpoint(film, cue, true);

        /* Refuses to delete endpoints whose form is no longer a label. */
        if ((start != null && !(start.form.get() instanceof LabelForm))
            || (end != null && !(end.form.get() instanceof LabelForm)))
        {
            throw new IllegalArgumentException("Timer endpoint was replaced by a different form; refusing to delete it");
        }

        BaseValue.edit(film, root ->
        {
            root.timerCues.remove(cue);

            if (start != null)
            {
                root.replays.remove(start);
            }

            // Skips a second removal when start and end resolve to the same replay.
            if (end != null && end != start)
            {
                root.replays.remove(end);
            }
        });
    }

    /**
     * Iterates over a copy so cues can be removed from the list during the loop. A cue is dropped
     * only when a deleted replay was one of its endpoints and neither endpoint can be found any
     * more, so a cue with one surviving endpoint is kept.
     */
    public static void removeDeletedCues(Film film, List<Replay> deleted)
    {
        for (TimerCue cue : new ArrayList<>(film.timerCues.getList()))
        {
            boolean affected = deleted.stream().anyMatch((r) -> r.uuid.get().equals(cue.startReplay.get()) || r.uuid.get().equals(cue.endReplay.get()));

            if (affected && endpoint(film, cue, false) == null && endpoint(film, cue, true) == null)
            {
                film.timerCues.remove(cue);
            }
        }
    }
}
