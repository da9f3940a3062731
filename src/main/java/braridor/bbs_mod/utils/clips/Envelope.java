package braridor.bbs_mod.utils.clips;

import braridor.bbs_mod.settings.values.core.ValueGroup;
import braridor.bbs_mod.settings.values.numeric.ValueBoolean;
import braridor.bbs_mod.settings.values.numeric.ValueFloat;

/**
 * Ein- und Ausblenden eines Clips: ein Faktor 0..1 ueber seine Dauer.
 */
public class Envelope extends ValueGroup
{
    public final ValueBoolean enabled = new ValueBoolean("enabled", false);
    public final ValueFloat fadeIn = new ValueFloat("fade_in", 10F, 0F, Float.POSITIVE_INFINITY);
    public final ValueFloat fadeOut = new ValueFloat("fade_out", 10F, 0F, Float.POSITIVE_INFINITY);

    public Envelope(String id)
    {
        super(id);

        this.add(this.enabled);
        this.add(this.fadeIn);
        this.add(this.fadeOut);
    }

    /**
     * Faktor am Tick (relativ zum Clipanfang) eines Clips dieser Dauer: steigt ueber
     * {@code fadeIn} Ticks von 0 auf 1 und faellt ueber die letzten {@code fadeOut} Ticks auf 0.
     */
    public float factor(int duration, float tick)
    {
        float factor = 1F;
        float in = this.fadeIn.get();
        float out = this.fadeOut.get();

        if (in > 0F && tick < in)
        {
            factor = tick / in;
        }

        if (out > 0F && tick > duration - out)
        {
            factor = Math.min(factor, (duration - tick) / out);
        }

        return Math.max(0F, Math.min(1F, factor));
    }

    /**
     * Wie {@link #factor}, aber 1, solange die Huelle ausgeschaltet ist.
     */
    public float factorEnabled(int duration, float tick)
    {
        return this.enabled.get() ? this.factor(duration, tick) : 1F;
    }
}
