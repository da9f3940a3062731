package braridor.bbs_mod.utils.clips;

import braridor.bbs_mod.settings.values.core.ValueGroup;
import braridor.bbs_mod.settings.values.core.ValueString;
import braridor.bbs_mod.settings.values.numeric.ValueBoolean;
import braridor.bbs_mod.settings.values.numeric.ValueInt;

/**
 * Ein Abschnitt auf einer Zeitleiste: Ebene, Start-Tick und Dauer in Ticks.
 */
public abstract class Clip extends ValueGroup
{
    public final ValueBoolean enabled = new ValueBoolean("enabled", true);
    public final ValueString title = new ValueString("title", "");
    public final ValueInt layer = new ValueInt("layer", 0, 0, Integer.MAX_VALUE);
    public final ValueInt tick = new ValueInt("tick", 0, 0, Integer.MAX_VALUE);
    public final ValueInt duration = new ValueInt("duration", 1, 1, Integer.MAX_VALUE);
    public final Envelope envelope = new Envelope("envelope");

    public Clip()
    {
        super("");

        this.add(this.enabled);
        this.add(this.title);
        this.add(this.layer);
        this.add(this.tick);
        this.add(this.duration);
        this.add(this.envelope);
    }

    public boolean isInside(int tick)
    {
        int start = this.tick.get();

        return tick >= start && tick < start + this.duration.get();
    }

    /**
     * Ob sich die Zeitspannen beider Clips ueberschneiden (Ebenen zaehlen nicht).
     */
    public boolean overlaps(Clip clip)
    {
        int start = this.tick.get();
        int end = start + this.duration.get();
        int otherStart = clip.tick.get();
        int otherEnd = otherStart + clip.duration.get();

        return start < otherEnd && otherStart < end;
    }

    /**
     * Neue Instanz derselben Art mit Standardwerten.
     */
    protected abstract Clip create();

    /**
     * Unabhaengige Kopie derselben Art mit allen Werten.
     */
    public Clip copy()
    {
        Clip clip = this.create();

        clip.copy(this);

        return clip;
    }

    /**
     * Teilt den Clip {@code offset} Ticks nach seinem Anfang: dieser Clip endet dort, der
     * zurueckgegebene beginnt dort und reicht bis zum alten Ende. {@code null}, wenn
     * {@code offset} nicht im Clip liegt.
     */
    public Clip breakDown(int offset)
    {
        if (offset <= 0 || offset >= this.duration.get())
        {
            return null;
        }

        Clip clip = this.copy();

        clip.breakDownClip(this, offset);
        this.duration.set(offset);

        return clip;
    }

    /**
     * Macht diese Kopie zum hinteren Teil von {@code original}, geteilt {@code offset} Ticks nach
     * dessen Anfang (das Original ist noch ungeteilt).
     */
    protected void breakDownClip(Clip original, int offset)
    {
        this.tick.set(original.tick.get() + offset);
        this.duration.set(original.duration.get() - offset);
    }

    /**
     * Der Anfang des Clips wandert gleich auf {@code tick}: Unterklassen mit eigenen Keyframes
     * verschieben sie hier, damit sie auf der Zeitleiste bleiben, wo sie sind. Tick und Dauer
     * setzt der Aufrufer.
     */
    public void shiftLeft(int tick)
    {}
}
