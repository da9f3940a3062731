package braridor.bbs_mod.utils.clips;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import braridor.bbs_mod.camera.clips.ClipFactoryData;
import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.data.types.ListType;
import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.resources.Link;
import braridor.bbs_mod.settings.values.core.ValueList;
import braridor.bbs_mod.utils.factory.MapFactory;

/**
 * Clips einer Zeitleiste. Jeder Clip wird mit dem Schluessel seiner Art ({@code type}) aus der
 * Fabrik gespeichert; Clips unbekannter Art fallen beim Lesen weg.
 */
public class Clips extends ValueList<Clip>
{
    private final MapFactory<Clip, ClipFactoryData> factory;
    private final Map<Class<?>, Link> types = new HashMap<>();
    private int typesSize = -1;

    public Clips(String id, MapFactory<Clip, ClipFactoryData> factory)
    {
        super(id);

        this.factory = factory;
    }

    public MapFactory<Clip, ClipFactoryData> getFactory()
    {
        return this.factory;
    }

    /**
     * Alle Clips in Listenreihenfolge.
     */
    public List<Clip> get()
    {
        return this.getList();
    }

    /**
     * Fuegt einen Clip am Ende an (mit Aenderungsmeldung).
     */
    public void addClip(Clip clip)
    {
        this.preNotify();
        this.add(clip);
        this.sync();
        this.postNotify();
    }

    /**
     * Entfernt einen Clip (mit Aenderungsmeldung); fremde Clips aendern nichts.
     */
    public void remove(Clip clip)
    {
        if (!this.list.contains(clip))
        {
            return;
        }

        this.preNotify();
        this.list.remove(clip);
        this.sync();
        this.postNotify();
    }

    /**
     * Der Clip, der am Tick auf dieser Ebene liegt, oder {@code null}.
     */
    public Clip getClipAt(int tick, int layer)
    {
        for (Clip clip : this.list)
        {
            if (clip.layer.get() == layer && clip.isInside(tick))
            {
                return clip;
            }
        }

        return null;
    }

    /**
     * Alle Clips, die am Tick liegen (auch ausgeschaltete), nach Ebene aufsteigend.
     */
    public List<Clip> getClips(int tick)
    {
        List<Clip> clips = new ArrayList<>();

        for (Clip clip : this.list)
        {
            if (clip.isInside(tick))
            {
                clips.add(clip);
            }
        }

        clips.sort(Comparator.comparingInt((Clip clip) -> clip.layer.get()));

        return clips;
    }

    /**
     * Alle Clips dieser Klasse (oder einer Unterklasse) in Listenreihenfolge.
     */
    public <T extends Clip> List<T> getClips(Class<T> clazz)
    {
        List<T> clips = new ArrayList<>();

        for (Clip clip : this.list)
        {
            if (clazz.isInstance(clip))
            {
                clips.add(clazz.cast(clip));
            }
        }

        return clips;
    }

    /**
     * Ende des spaetesten Clips in Ticks; 0 ohne Clips.
     */
    public int calculateDuration()
    {
        int duration = 0;

        for (Clip clip : this.list)
        {
            duration = Math.max(duration, clip.tick.get() + clip.duration.get());
        }

        return duration;
    }

    /**
     * Hoechste belegte Ebene; -1 ohne Clips.
     */
    public int getTopLayer()
    {
        int layer = -1;

        for (Clip clip : this.list)
        {
            layer = Math.max(layer, clip.layer.get());
        }

        return layer;
    }

    /**
     * Niedrigste Ebene, auf der kein anderer Clip die Zeitspanne von {@code clip} ueberschneidet.
     */
    public int findFreeLayer(Clip clip)
    {
        int layer = 0;

        while (true)
        {
            boolean free = true;

            for (Clip other : this.list)
            {
                if (other != clip && other.layer.get() == layer && other.overlaps(clip))
                {
                    free = false;

                    break;
                }
            }

            if (free)
            {
                return layer;
            }

            layer += 1;
        }
    }

    /**
     * Schluessel der Art dieses Clips in der Fabrik (die seiner Klasse, sonst die der naechsten
     * registrierten Oberklasse), oder {@code null}.
     */
    public Link getType(Clip clip)
    {
        if (this.factory == null)
        {
            return null;
        }

        if (this.typesSize != this.factory.getKeys().size())
        {
            this.types.clear();

            for (Link key : this.factory.getKeys())
            {
                Clip sample = this.factory.create(key);

                if (sample != null)
                {
                    this.types.putIfAbsent(sample.getClass(), key);
                }
            }

            this.typesSize = this.factory.getKeys().size();
        }

        for (Class<?> clazz = clip.getClass(); clazz != null; clazz = clazz.getSuperclass())
        {
            Link type = this.types.get(clazz);

            if (type != null)
            {
                return type;
            }
        }

        return null;
    }

    @Override
    protected Clip create(String id)
    {
        return null;
    }

    @Override
    public BaseType toData()
    {
        ListType list = new ListType();

        for (Clip clip : this.list)
        {
            Link type = this.getType(clip);

            if (type == null)
            {
                continue;
            }

            MapType data = (MapType) clip.toData();

            data.putString("type", type.toString());
            list.add(data);
        }

        return list;
    }

    @Override
    public void fromData(BaseType data)
    {
        if (!BaseType.isList(data) || this.factory == null)
        {
            return;
        }

        ListType list = data.asList();

        for (Clip clip : this.list)
        {
            if (clip.getParent() == this)
            {
                clip.setParent(null);
            }
        }

        this.list.clear();

        for (int i = 0; i < list.size(); i++)
        {
            MapType map = list.getMap(i);

            if (map == null || !map.has("type"))
            {
                continue;
            }

            Clip clip = this.factory.create(Link.create(map.getString("type")));

            if (clip != null)
            {
                clip.fromData(map);
                this.add(clip);
            }
        }

        this.sync();
    }
}
