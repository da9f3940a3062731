package braridor.bbs_mod.film.replays;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.settings.values.base.BaseValue;
import braridor.bbs_mod.settings.values.base.BaseValueBasic;
import braridor.bbs_mod.settings.values.core.ValueGroup;
import braridor.bbs_mod.utils.DataPath;
import braridor.bbs_mod.utils.keyframes.KeyframeChannel;
import braridor.bbs_mod.utils.keyframes.factories.IKeyframeFactory;
import braridor.bbs_mod.utils.keyframes.factories.KeyframeFactories;

/**
 * Keyframe-Kanaele fuer Eigenschaften der Replay-Form, nach dem Pfad der Eigenschaft in der Form
 * (z. B. {@code transform}). Gespeichert als Map Pfad → Kanal (der Kanal nennt seine Art).
 */
public class ReplayProperties extends ValueGroup
{
    /** Werte der Eigenschaften vor dem ersten {@link #applyProperties}, je Form. */
    private static final Map<Form, Map<String, BaseType>> ORIGINALS = Collections.synchronizedMap(new WeakHashMap<>());

    public final Map<String, KeyframeChannel<?>> properties = new LinkedHashMap<>();

    public ReplayProperties(String id)
    {
        super(id);
    }

    /**
     * Der Kanal der Eigenschaft {@code key}; fehlt er, wird er mit der Art angelegt, die zum
     * aktuellen Wert der Eigenschaft in {@code form} passt. {@code null}, wenn die Form diese
     * Eigenschaft nicht hat oder ihr Wert nicht animierbar ist.
     */
    @SuppressWarnings("unchecked")
    public <T> KeyframeChannel<T> getOrCreate(Form form, String key)
    {
        KeyframeChannel<?> channel = this.properties.get(key);

        if (channel != null)
        {
            return (KeyframeChannel<T>) channel;
        }

        BaseValue property = getProperty(form, key);

        if (!(property instanceof BaseValueBasic<?> basic))
        {
            return null;
        }

        IKeyframeFactory<T> factory = (IKeyframeFactory<T>) KeyframeFactories.forValue(basic.get());

        if (factory == null)
        {
            return null;
        }

        KeyframeChannel<T> created = new KeyframeChannel<>(key, factory);

        this.preNotify();
        this.addChannel(created);
        this.postNotify();

        return created;
    }

    private void addChannel(KeyframeChannel<?> channel)
    {
        this.properties.put(channel.getId(), channel);
        this.add(channel);
    }

    /**
     * Setzt jede animierte Eigenschaft von {@code form} auf den Wert ihres Kanals am Tick. Der
     * Wert davor wird gemerkt, damit {@link #resetProperties} ihn zurueckholt.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void applyProperties(Form form, float tick)
    {
        if (form == null)
        {
            return;
        }

        Map<String, BaseType> originals = ORIGINALS.computeIfAbsent(form, (f) -> new HashMap<>());

        for (KeyframeChannel channel : this.properties.values())
        {
            if (channel.isEmpty())
            {
                continue;
            }

            BaseValue property = getProperty(form, channel.getId());

            if (!(property instanceof BaseValueBasic basic))
            {
                continue;
            }

            Object current = basic.get();
            Object value = channel.getFactory().copy(channel.interpolate(tick));

            // A channel whose values don't fit the property (e.g. after the form was swapped) is
            // skipped.
            if (value == null || (current != null && !current.getClass().isInstance(value)))
            {
                continue;
            }

            if (!originals.containsKey(channel.getId()))
            {
                BaseType original = property.toData();

                originals.put(channel.getId(), original == null ? null : original.copy());
            }

            basic.set(value);
        }
    }

    /**
     * Stellt die Eigenschaften von {@code form} her, wie sie vor {@link #applyProperties} waren.
     */
    public void resetProperties(Form form)
    {
        Map<String, BaseType> originals = form == null ? null : ORIGINALS.remove(form);

        if (originals == null)
        {
            return;
        }

        for (Map.Entry<String, BaseType> entry : originals.entrySet())
        {
            BaseValue property = getProperty(form, entry.getKey());

            if (property != null && entry.getValue() != null)
            {
                property.fromData(entry.getValue());
            }
        }
    }

    /**
     * Die Eigenschaft unter dem Pfad {@code key} in der Form, oder {@code null}.
     */
    private static BaseValue getProperty(Form form, String key)
    {
        return form == null ? null : form.findRecursively(new DataPath(key));
    }

    @Override
    public BaseType toData()
    {
        MapType data = new MapType();

        for (KeyframeChannel<?> channel : this.properties.values())
        {
            data.put(channel.getId(), channel.toData());
        }

        return data;
    }

    @Override
    public void fromData(BaseType data)
    {
        if (!BaseType.isMap(data))
        {
            return;
        }

        MapType map = data.asMap();

        this.removeAll();
        this.properties.clear();

        for (String key : map.keys())
        {
            MapType channelData = map.getMap(key);
            IKeyframeFactory<?> factory = channelData == null ? null : KeyframeFactories.get(channelData.getString("type"));

            if (factory == null)
            {
                continue;
            }

            KeyframeChannel<?> channel = new KeyframeChannel<>(key, factory);

            channel.fromData(channelData);
            this.addChannel(channel);
        }
    }
}
