package braridor.bbs_mod.utils.keyframes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import braridor.bbs_mod.settings.values.base.BaseValue;
import braridor.bbs_mod.utils.keyframes.factories.IKeyframeFactory;

/**
 * Nach Tick sortierte Keyframes eines Werts.
 */
public class KeyframeChannel<T> extends BaseValue
{
    private final IKeyframeFactory<T> factory;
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

        while (index < this.keyframes.size() && this.keyframes.get(index).getTick() < tick)
        {
            index += 1;
        }

        if (index < this.keyframes.size() && this.keyframes.get(index).getTick() == tick)
        {
            this.keyframes.get(index).setValue(value);
        }
        else
        {
            this.keyframes.add(index, new Keyframe<>(tick, value));
        }

        this.postNotify();

        return index;
    }

    public T interpolate(float tick, T defaultValue)
    {
        if (this.keyframes.isEmpty())
        {
            return defaultValue;
        }

        Keyframe<T> first = this.keyframes.get(0);

        if (tick <= first.getTick())
        {
            return first.getValue();
        }

        for (int i = 1; i < this.keyframes.size(); i++)
        {
            Keyframe<T> b = this.keyframes.get(i);

            if (tick <= b.getTick())
            {
                Keyframe<T> a = this.keyframes.get(i - 1);
                float x = (tick - a.getTick()) / (b.getTick() - a.getTick());

                return this.factory.interpolate(a.getValue(), b.getValue(), x);
            }
        }

        return this.keyframes.get(this.keyframes.size() - 1).getValue();
    }
}
