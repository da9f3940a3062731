/*
 * A list of timer cues that creates each new cue with a start and end color no other cue uses,
 * finds a cue by its identifier, and removes a cue inside preNotify and postNotify.
 */
package braridor.bbs_mod.film.markers;

import java.util.HashSet;
import java.util.Set;

import braridor.bbs_mod.settings.values.core.ValueList;
import braridor.bbs_mod.utils.colors.Colors;

public class TimerCues extends ValueList<TimerCue>
{
    public TimerCues(String id)
    {
        super(id);
    }

    public TimerCue addCue()
    {
        TimerCue cue = this.create(String.valueOf(this.list.size()));
        // The start color is picked before the cue joins the list, so that choice ignores the new
        // cue. The end color is picked after the add, so it avoids the new start color and the two
        // differ.
        cue.startColor.set(this.nextColor());

        this.preNotify();
        this.add(cue);
        cue.endColor.set(this.nextColor());
        this.postNotify();

        return cue;
    }

    public void remove(TimerCue cue)
    {
        if (this.list.contains(cue))
        {
            this.preNotify();
            this.list.remove(cue);
            this.sync();
            this.postNotify();
        }
    }

    public TimerCue find(String uuid)
    {
        for (TimerCue cue : this.list)
        {
            // Returns the first cue with an equal identifier. A null argument matches none and
            // returns null.
            if (cue.uuid.get().equals(uuid))
            {
                return cue;
            }
        }

        return null;
    }

    /** Picks the first golden-ratio hue color not yet used by any cue. */
    private int nextColor()
    {
        Set<Integer> used = new HashSet<>();

        for (TimerCue cue : this.list)
        {
            used.add(cue.startColor.get());
            used.add(cue.endColor.get());
        }

        // Steps the hue by the golden ratio conjugate, modulo 1, so index 0 gives hue 0, index 1
        // gives 0.618 and index 2 gives 0.236. The first color at saturation 0.65 and full value
        // that no cue uses is returned, and the call throws only if all 65536 candidates are
        // taken.
        for (int index = 0; index < 65536; index++)
        {
            float hue = (float) ((index * 0.6180339887498949D) % 1D);
            int color = Colors.HSVtoRGB(hue, 0.65F, 1F).getARGBColor();

            if (!used.contains(color))
            {
                return color;
            }
        }

        throw new IllegalStateException("No unused timer marker color available");
    }

    @Override
    protected TimerCue create(String id)
    {
        return new TimerCue(id);
    }
}
