/*
 * Keeps a value's keyframes ordered by tick and evaluates them. find locates the keyframes around
 * a tick, their outer neighbours and the fraction between them, and interpolate hands that segment
 * to the factory with the earlier keyframe's interpolation. The edits insert, remove and moveX are
 * bracketed by preNotify and postNotify, and insertInterpolated goes through insert. Every added
 * keyframe gets its channel field pointed here, so its own dirty setters can notify and re-sort.
 * Saving writes the factory key and each keyframe's data; loading rebuilds the list and sorts it.
 */
package braridor.bbs_mod.utils.keyframes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.data.types.ListType;
import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.settings.values.base.BaseValue;
import braridor.bbs_mod.utils.keyframes.factories.IKeyframeFactory;
import braridor.bbs_mod.utils.keyframes.factories.KeyframeFactories;

/**
 * Nach Tick sortierte Keyframes eines Werts. Gespeichert als Map mit der Art ({@code type}) und der
 * Liste der Keyframes ({@code keyframes}).
 */
public class KeyframeChannel<T> extends BaseValue
{
    private final IKeyframeFactory<T> factory;
    /**
     * Kept in ascending tick order, which insert, find and interpolate all rely on.
     */
    private final List<Keyframe<T>> keyframes = new ArrayList<>();

    public KeyframeChannel(String id, IKeyframeFactory<T> factory)
    {
        super(id);

        this.factory = factory;
    }

    public IKeyframeFactory<T> getFactory()
    {
        return this.factory;
    }

    public List<Keyframe<T>> getKeyframes()
    {
        // This is a read-only view, so keyframes can only be added or removed through the
        // channel's own methods.
        return Collections.unmodifiableList(this.keyframes);
    }

    public boolean isEmpty()
    {
        return this.keyframes.isEmpty();
    }

    /**
     * Setzt den Wert am Tick: ein vorhandener Keyframe am selben Tick wird ueberschrieben.
     *
     * @return Index des Keyframes
     */
    public int insert(float tick, T value)
    {
        this.preNotify();

        int index = 0;

        // A linear scan to the first keyframe at or after the tick. With ticks 0, 10 and 20,
        // inserting at 15 stops at index 2, and inserting at 10 stops at index 1 and overwrites
        // that keyframe.
        while (index < this.keyframes.size() && this.keyframes.get(index).getTick() < tick)
        {
            index += 1;
        }

        if (index < this.keyframes.size() && this.keyframes.get(index).getTick() == tick)
        {
            // The plain setter is used because this method already sends the notifications.
            this.keyframes.get(index).setValue(value);
        }
        else
        {
            Keyframe<T> keyframe = new Keyframe<>("", this.factory, tick, value);

            // Links the keyframe back so its dirty setters notify and re-sort this channel.
            keyframe.channel = this;
            this.keyframes.add(index, keyframe);
        }

        this.postNotify();

        return index;
    }

    /**
     * Setzt am Tick den dort interpolierten Wert; der neue Keyframe uebernimmt den Verlauf des
     * Keyframes davor.
     *
     * @return Index des Keyframes
     */
    public int insertInterpolated(float tick)
    {
        // The segment is looked up before inserting, because afterwards the tick would land
        // exactly on the new keyframe.
        KeyframeSegment<T> segment = this.find(tick);
        // Copied because interpolate can return the earlier keyframe's own value object, which the
        // new keyframe must not share.
        T value = this.factory.copy(this.interpolate(tick));
        int index = this.insert(tick, value);

        // The segment is null only when the channel was empty before the insert.
        if (segment != null)
        {
            this.keyframes.get(index).copyOverExtra(segment.a);
        }

        return index;
    }

    public void remove(int index)
    {
        if (index < 0 || index >= this.keyframes.size())
        {
            return;
        }

        this.preNotify();
        // Clearing the channel link stops the removed keyframe from notifying or re-sorting this
        // channel later.
        this.keyframes.remove(index).channel = null;
        this.postNotify();
    }

    /**
     * Verschiebt alle Keyframes um {@code offset} Ticks.
     */
    public void moveX(float offset)
    {
        if (this.keyframes.isEmpty() || offset == 0F)
        {
            return;
        }

        this.preNotify();

        for (Keyframe<T> keyframe : this.keyframes)
        {
            // Shifting every keyframe by the same amount keeps the order, so no sort is needed.
            // The plain setTick avoids nested notifications.
            keyframe.setTick(keyframe.getTick() + offset);
        }

        this.postNotify();
    }

    /**
     * Stellt die Reihenfolge nach Ticks wieder her (nach dem Verschieben einzelner Keyframes).
     */
    public void sort()
    {
        // List.sort is stable, so keyframes with equal ticks keep their relative order.
        this.keyframes.sort(Comparator.comparingDouble(Keyframe::getTick));
    }

    /**
     * Der Abschnitt um den Tick, oder {@code null} ohne Keyframes.
     */
    public KeyframeSegment<T> find(float tick)
    {
        if (this.keyframes.isEmpty())
        {
            return null;
        }

        int last = this.keyframes.size() - 1;
        Keyframe<T> first = this.keyframes.get(0);

        if (tick <= first.getTick())
        {
            // At or before the first keyframe, every slot is that keyframe with x 0, so
            // interpolate returns its value unchanged; the last keyframe is held the same way.
            return new KeyframeSegment<>(first, first, first, first, 0F);
        }

        if (tick >= this.keyframes.get(last).getTick())
        {
            Keyframe<T> end = this.keyframes.get(last);

            return new KeyframeSegment<>(end, end, end, end, 0F);
        }

        int index = 0;

        // Stops at the last keyframe whose tick is not after the given one. With ticks 0, 10, 20
        // and 30 and tick 15, index ends at 1, giving a=10, b=20, preA=0, postB=30 and x=0.5.
        while (index < last && this.keyframes.get(index + 1).getTick() <= tick)
        {
            index += 1;
        }

        Keyframe<T> a = this.keyframes.get(index);
        Keyframe<T> b = this.keyframes.get(index + 1);
        // At the ends of the list the missing neighbour repeats a or b, so the factory always
        // receives four keyframes.
        Keyframe<T> preA = index > 0 ? this.keyframes.get(index - 1) : a;
        Keyframe<T> postB = index + 2 <= last ? this.keyframes.get(index + 2) : b;
        float length = b.getTick() - a.getTick();
        float x = length <= 0F ? 0F : (tick - a.getTick()) / length;

        return new KeyframeSegment<>(preA, a, b, postB, x);
    }

    /**
     * Wert am Tick; ohne Keyframes der leere Wert der Art.
     */
    public T interpolate(float tick)
    {
        // Creates a fresh empty value on each call; it is null for factories that do not define
        // one.
        return this.interpolate(tick, this.factory.createEmpty());
    }

    public T interpolate(float tick, T defaultValue)
    {
        KeyframeSegment<T> segment = this.find(tick);

        if (segment == null)
        {
            return defaultValue;
        }

        // Returns the keyframe's own value object rather than a copy.
        if (segment.isSame() || segment.x <= 0F)
        {
            return segment.a.getValue();
        }

        // The curve comes from the earlier keyframe a, so each keyframe's interpolation governs
        // the span after it.
        return this.factory.interpolate(segment.preA, segment.a, segment.b, segment.postB, segment.a.getInterpolation(), segment.x);
    }

    @Override
    public BaseType toData()
    {
        MapType data = new MapType();
        ListType list = new ListType();
        // For a factory not registered in KeyframeFactories, the type entry is left out.
        String type = KeyframeFactories.getKey(this.factory);

        for (Keyframe<T> keyframe : this.keyframes)
        {
            list.add(keyframe.toData());
        }

        if (type != null)
        {
            data.putString("type", type);
        }

        data.put("keyframes", list);

        return data;
    }

    @Override
    public void fromData(BaseType data)
    {
        // Data that is not a map leaves the channel as it was.
        if (!BaseType.isMap(data))
        {
            return;
        }

        ListType list = data.asMap().getList("keyframes");

        // Old keyframes are detached so they no longer notify this channel once they leave the
        // list.
        for (Keyframe<T> keyframe : this.keyframes)
        {
            keyframe.channel = null;
        }

        this.keyframes.clear();

        // Without a keyframes list, the channel ends up empty.
        if (list == null)
        {
            return;
        }

        for (int i = 0; i < list.size(); i++)
        {
            if (!BaseType.isMap(list.get(i)))
            {
                continue;
            }

            Keyframe<T> keyframe = new Keyframe<>("", this.factory, 0F, null);

            keyframe.fromData(list.getMap(i));
            keyframe.channel = this;
            this.keyframes.add(keyframe);
        }

        // The stored order is not relied on; sorting restores tick order.
        this.sort();
    }
}
