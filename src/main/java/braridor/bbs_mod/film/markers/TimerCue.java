/*
 * One timer cue: start and end ticks, the identifiers of the two replays that mark its endpoints,
 * their colors, and an enabled and a ground-route flag. The values are registered as children so
 * they are stored with the group. timingError checks the tick range, and countdown uses it to
 * build the text an endpoint shows for a given tick.
 */
package braridor.bbs_mod.film.markers;

import java.util.UUID;

import braridor.bbs_mod.settings.values.core.ValueGroup;
import braridor.bbs_mod.settings.values.core.ValueString;
import braridor.bbs_mod.settings.values.numeric.ValueBoolean;
import braridor.bbs_mod.settings.values.numeric.ValueInt;

/**
 * One authored timer/run cue. The two endpoints are ordinary label replays.
 */
public class TimerCue extends ValueGroup
{
    public final ValueString uuid = new ValueString("uuid", "");
    public final ValueString label = new ValueString("label", "Cue");
    public final ValueInt startTick = new ValueInt("start_tick", 0);
    public final ValueInt endTick = new ValueInt("end_tick", 40);
    public final ValueString startReplay = new ValueString("start_replay", "");
    public final ValueString endReplay = new ValueString("end_replay", "");
    public final ValueInt startColor = new ValueInt("start_color", Marker.DEFAULT_COLOR).colorAlpha();
    public final ValueInt endColor = new ValueInt("end_color", 0xFFFF854E).colorAlpha();
    public final ValueBoolean enabled = new ValueBoolean("enabled", true);
    public final ValueBoolean groundRoute = new ValueBoolean("ground_route", false);

    public TimerCue(String id)
    {
        super(id);

        this.add(this.uuid);
        this.add(this.label);
        this.add(this.startTick);
        this.add(this.endTick);
        this.add(this.startReplay);
        this.add(this.endReplay);
        this.add(this.startColor);
        this.add(this.endColor);
        this.add(this.enabled);
        this.add(this.groundRoute);
        this.uuid.set(UUID.randomUUID().toString());
    }

    /**
     * Valid only when the start is not negative and the end is strictly after the start. An empty
     * string means valid, e.g. start 20 with end 20 is rejected.
     */
    public String timingError()
    {
        if (this.startTick.get() < 0 || this.endTick.get() <= this.startTick.get())
        {
            return "End must be after start";
        }

        return "";
    }

    /**
     * Traced with start 20 and end 60. At tick 10 the start label reads "Start in 0.50 s" and the
     * end label "End in 2.50 s". At tick 20 the start label reads NOW and the end label "Remaining
     * 2.00 s". At tick 60 the end label reads NOW and the start label DONE, and from tick 61 both
     * read DONE.
     */
    public String countdown(int tick, boolean forEnd)
    {
        String error = this.timingError();

        if (!error.isEmpty())
        {
            return "ERROR: " + error;
        }

        String direction;
        int delta;

        if (tick < this.startTick.get())
        {
            direction = forEnd ? "End in " : "Start in ";
            delta = (forEnd ? this.endTick.get() : this.startTick.get()) - tick;
        }
        else if (tick == this.startTick.get() && !forEnd)
        {
            // Only reached when forEnd is false, so the suffix here is always " START".
            return this.label.get() + (forEnd ? " END" : " START") + " | NOW";
        }
        else if (tick >= this.endTick.get())
        {
            return this.label.get() + (forEnd ? " END" : " START") + (forEnd && tick == this.endTick.get() ? " | NOW" : " | DONE");
        }
        else
        {
            direction = "Remaining ";
            delta = this.endTick.get() - tick;
        }

        return this.label.get() + (forEnd ? " END" : " START") + " | " + direction + seconds(delta);
    }

    public static String seconds(int ticks)
    {
        // Uses 20 ticks per second, so each leftover tick is 5 hundredths. For example, 47 ticks
        // give 2 and 35, printed "2.35 s", and 21 ticks give "1.05 s" through the zero padding.
        int hundredths = (ticks % 20) * 5;
        return ticks / 20 + "." + (hundredths < 10 ? "0" : "") + hundredths + " s";
    }
}
