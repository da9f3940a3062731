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

    public Clip()
    {
        super("");

        this.add(this.enabled);
        this.add(this.title);
        this.add(this.layer);
        this.add(this.tick);
        this.add(this.duration);
    }

    public boolean isInside(int tick)
    {
        int start = this.tick.get();

        return tick >= start && tick < start + this.duration.get();
    }

    /**
     * Neue Instanz derselben Art mit Standardwerten.
     */
    protected abstract Clip create();
}
