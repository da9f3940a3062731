/*
 * An ordered list of timeline markers that can place a marker at a tick or find one near a tick.
 * setzeBei reuses a marker that already sits on the tick instead of adding a second one. Adds and
 * removals are wrapped in preNotify and postNotify so listeners see each change as one step.
 */
package braridor.bbs_mod.film.markers;

import braridor.bbs_mod.settings.values.core.ValueList;
import braridor.bbs_mod.utils.CollectionUtils;

/**
 * Timeline marker list.
 */
public class Markers extends ValueList<Marker>
{
    public Markers(String id)
    {
        super(id);
    }

    /**
     * Setzt den Marker an exakt diesem Tick
     */
    public Marker setzeBei(int tick)
    {
        // The tick is clamped to 0 before the exact-match lookup, so a request for -5 finds or
        // creates the marker at tick 0.
        Marker vorhanden = this.bei(Math.max(0, tick), 0);

        if (vorhanden != null)
        {
            return vorhanden;
        }

        // Named after the current count, e.g. with three markers present the new one gets the id
        // "3".
        Marker marker = new Marker(String.valueOf(this.list.size()));

        marker.tick.set(Math.max(0, tick));

        this.preNotify();
        this.add(marker);
        this.postNotify();

        return marker;
    }

    public void remove(Marker marker)
    {
        int index = CollectionUtils.getIndex(this.list, marker);

        if (CollectionUtils.inRange(this.list, index))
        {
            this.preNotify();
            this.list.remove(index);
            this.sync();
            this.postNotify();
        }
    }

    /**
     * Erster Marker innerhalb der Toleranz
     */
    public Marker bei(int tick, int toleranz)
    {
        // Linear scan in list order that returns the first match, not the closest one. With
        // tolerance 3 and markers at 8 and then 10, a lookup at tick 10 returns the marker at 8.
        for (Marker marker : this.list)
        {
            if (Math.abs(marker.tick.get() - tick) <= toleranz)
            {
                return marker;
            }
        }

        return null;
    }

    @Override
    protected Marker create(String id)
    {
        return new Marker(id);
    }
}
