/*
 * Writes each timer cue's current text and colors into the runtime label forms of its endpoint
 * entities, and draws cue validation errors on screen. apply validates each cue once and passes
 * the result to endpoint for the start and the end. endpoint finds the replay's position in the
 * film's replay list and uses it as the key into the entity map, so entities must be keyed by
 * replay index. Only runtime copies are written; a form that is the authored one, or one rooted in
 * a film, throws.
 */
package braridor.bbs_mod.film.markers;

import io.netty.util.collection.IntObjectMap;

import java.util.List;

import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.Recorder;
import braridor.bbs_mod.film.VideoExportSession;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.forms.forms.LabelForm;
import braridor.bbs_mod.ui.framework.elements.utils.Batcher2D;
import braridor.bbs_mod.utils.colors.Color;

/** Updates the runtime label forms of timer cue endpoints. */
public final class TimerCuePreview
{
    private TimerCuePreview()
    {}

    public static void apply(Film film, IntObjectMap<IEntity> entities, int tick, int countdown)
    {
        if (film == null || film.timerCues.getList().isEmpty())
        {
            return;
        }

        TimerGroundGuidance.register();
        List<Replay> replays = film.replays.getList();

        for (TimerCue cue : film.timerCues.getList())
        {
            String error = TimerCueActions.error(film, cue);

            endpoint(cue, false, replays, entities, tick, countdown, error);
            endpoint(cue, true, replays, entities, tick, countdown, error);
        }
    }

    /** Draws validation problems of enabled cues while not exporting video. */
    public static void renderErrors(Batcher2D batcher, Recorder recorder)
    {
        if (recorder != null
            && !VideoExportSession.laeuftExport())
        {
            // Error lines start 26 pixels down and each one moves the next down by 14. Disabled
            // cues are not validated here, so they never show an error line.
            int y = 26;

            for (TimerCue cue : recorder.film.timerCues.getList())
            {
                String error = cue.enabled.get() ? TimerCueActions.error(recorder.film, cue) : "";

                if (!error.isEmpty())
                {
                    batcher.textCard("Timer " + cue.label.get() + ": " + error, 5, y, 0xFFFF5555, 0xCC000000);
                    y += 14;
                }
            }
        }
    }

    private static void endpoint(TimerCue cue, boolean endNode, List<Replay> replays, IntObjectMap<IEntity> entities, int tick, int countdown, String error)
    {
        String uuid = endNode ? cue.endReplay.get() : cue.startReplay.get();

        for (int index = 0; index < replays.size(); index++)
        {
            Replay replay = replays.get(index);

            if (!uuid.equals(replay.uuid.get()))
            {
                continue;
            }

            // The entity map is keyed by the replay's index in the list, so the index of the
            // matching replay selects its entity.
            IEntity entity = entities.get(index);

            if (entity == null || !(entity.getForm() instanceof LabelForm form))
            {
                return;
            }

            // The runtime form must be a separate copy, because changing the authored form or one
            // inside a film would write preview text into saved data.
            if (form == replay.form.get() || form.getRoot() instanceof Film)
            {
                throw new IllegalStateException("Timer preview must not mutate an authored/shared form");
            }

            // An error takes priority, then a positive recording countdown, and only then the
            // cue's own countdown text.
            String text = !error.isEmpty()
                ? "ERROR: " + error
                : countdown > 0
                    ? cue.label.get() + " | Recording in " + TimerCue.seconds(countdown)
                    : cue.countdown(tick, endNode);
            int color = endNode ? cue.endColor.get() : cue.startColor.get();

            // The text is set only when it differs, so an unchanged frame does not write the value
            // again.
            if (!text.equals(form.text.get()))
            {
                form.text.set(text);
            }

            Color runtime = form.color.get();
            runtime.set(error.isEmpty() ? color : 0xFFFF5555, true);
            // A disabled cue is hidden by setting the text and background alpha to zero, while an
            // enabled cue gets a background alpha of 0.69.
            runtime.a = cue.enabled.get() ? 1F : 0F;
            form.background.get().a = cue.enabled.get() ? 0.69F : 0F;

            // Stops after the first replay with a matching identifier, so any later duplicate is
            // ignored.
            return;
        }
    }
}
