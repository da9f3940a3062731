/*
 * Holds one keyframe's tick, value and interpolation, plus a link back to the owning channel,
 * which only the channel sets. The two-argument setters take a dirty flag. When it is set and the
 * keyframe is in a channel, they wrap the write in the channel's preNotify and postNotify, and for
 * ticks they also re-sort. The one-argument setters only write the field. toData and fromData
 * convert the tick, the interpolation key and, through the factory, the value.
 */
package braridor.bbs_mod.utils.keyframes;

import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.utils.interps.Interpolation;
import braridor.bbs_mod.utils.interps.Interpolations;
import braridor.bbs_mod.utils.keyframes.factories.IKeyframeFactory;

/**
 * Wert zu einem Tick, mit dem Verlauf bis zum naechsten Keyframe.
 */
public class Keyframe<T>
{
    private String id = "";
    private IKeyframeFactory<T> factory;
    private float tick;
    private T value;
    private final Interpolation interpolation = new Interpolation();

    /**
     * KeyframeChannel sets this when it adds the keyframe and clears it on removal or reload.
     * While it is null, the dirty setters fall back to a plain write.
     */
    KeyframeChannel<T> channel;

    public Keyframe(float tick, T value)
    {
        this.tick = tick;
        this.value = value;
    }

    public Keyframe(String id, IKeyframeFactory<T> factory, float tick, T value)
    {
        this(tick, value);

        this.id = id;
        this.factory = factory;
    }

    public IKeyframeFactory<T> getFactory()
    {
        return this.factory;
    }

    public float getTick()
    {
        return this.tick;
    }

    public void setTick(float tick)
    {
        // Does not re-sort the channel, so a caller that moves one keyframe past another must call
        // sort on the channel afterwards.
        this.tick = tick;
    }

    /**
     * Setzt den Tick und haelt den Kanal nach Ticks sortiert (mit Aenderungsmeldung).
     */
    public void setTick(float tick, boolean dirty)
    {
        if (dirty && this.channel != null)
        {
            this.channel.preNotify();
            // The tick has to change before sort runs; otherwise the channel would be ordered by
            // the old tick.
            this.tick = tick;
            this.channel.sort();
            this.channel.postNotify();
        }
        else
        {
            this.tick = tick;
        }
    }

    public T getValue()
    {
        return this.value;
    }

    public void setValue(T value)
    {
        this.value = value;
    }

    /**
     * Setzt den Wert; mit {@code dirty} meldet der Kanal die Aenderung.
     */
    public void setValue(T value, boolean dirty)
    {
        if (dirty && this.channel != null)
        {
            this.channel.preNotify();
            this.value = value;
            this.channel.postNotify();
        }
        else
        {
            this.value = value;
        }
    }

    public Interpolation getInterpolation()
    {
        return this.interpolation;
    }

    /**
     * Uebernimmt, was ausser Tick und Wert zu einem Keyframe gehoert (den Verlauf).
     */
    public void copyOverExtra(Keyframe<?> keyframe)
    {
        // Copies into the existing Interpolation in place, because the field is final and
        // references already returned by getInterpolation must stay valid.
        this.interpolation.copy(keyframe.interpolation);
    }

    public MapType toData()
    {
        MapType data = new MapType();

        data.putFloat("tick", this.tick);
        data.putString("interp", this.interpolation.getInterp().getKey());

        // Without a factory, or with a null value, the value entry is left out, and fromData then
        // creates the factory's empty value.
        if (this.factory != null && this.value != null)
        {
            data.put("value", this.factory.toData(this.value));
        }

        return data;
    }

    public void fromData(MapType data)
    {
        this.tick = data.getFloat("tick");
        this.interpolation.setInterp(Interpolations.get(data.getString("interp", "linear")));

        BaseType value = data.get("value");

        if (this.factory != null)
        {
            // Without a factory the current value is kept, since there is nothing to read the
            // stored one with.
            this.value = value == null ? this.factory.createEmpty() : this.factory.fromData(value);
        }
    }
}
