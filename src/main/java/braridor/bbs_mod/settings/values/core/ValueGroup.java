/*
 * Holds named child values and saves them as a map keyed by id, in the order they were added.
 * Adding a child sets its parent, so BaseValue's notify walk carries every change in the subtree
 * up to this group, which passes it on to beobachter. Saving and loading recurse through each
 * child's own toData and fromData.
 */
package braridor.bbs_mod.settings.values.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.settings.values.base.BaseValue;
import braridor.bbs_mod.settings.values.base.BaseValueGroup;

/**
 * Gruppe benannter Kindwerte; die Reihenfolge des Hinzufuegens bleibt erhalten. Gespeichert als
 * Map der Kinder nach Kennung.
 */
public class ValueGroup extends BaseValueGroup
{
    /**
     * Adding a child whose id already exists replaces the first child but keeps its position; the
     * replaced child still has this group as its parent.
     */
    protected final Map<String, BaseValue> children = new LinkedHashMap<>();
    /** Hoert jede Aenderung in der Gruppe mit (z. B. der Verlauf des Film-Panels); kann null sein. */
    public Beobachter beobachter;

    public ValueGroup(String id)
    {
        super(id);
    }

    public void add(BaseValue value)
    {
        value.setParent(this);
        this.children.put(value.getId(), value);
    }

    @Override
    public BaseValue get(String id)
    {
        return this.children.get(id);
    }

    @Override
    public List<BaseValue> getAll()
    {
        // Returns a read-only snapshot, so children added or removed later do not show up in a
        // list already handed out.
        return Collections.unmodifiableList(new ArrayList<>(this.children.values()));
    }

    /**
     * Entfernt alle Kinder (ohne Aenderungsmeldung).
     */
    public void removeAll()
    {
        for (BaseValue value : this.children.values())
        {
            // Only children still parented here are detached, so a child since added to another
            // group keeps its new parent.
            if (value.getParent() == this)
            {
                value.setParent(null);
            }
        }

        this.children.clear();
    }

    @Override
    public BaseType toData()
    {
        MapType map = new MapType();

        for (BaseValue value : this.children.values())
        {
            BaseType data = value.toData();

            // Children whose toData is null get no key. For example, children a (saving 1) and b
            // (saving null) give the map {a: 1}.
            if (data != null)
            {
                map.put(value.getId(), data);
            }
        }

        return map;
    }

    /**
     * Liest jedes Kind aus dem gleichnamigen Eintrag; Kinder ohne Eintrag bleiben, wie sie sind.
     */
    @Override
    public void fromData(BaseType data)
    {
        if (!BaseType.isMap(data))
        {
            return;
        }

        MapType map = data.asMap();

        for (BaseValue value : this.children.values())
        {
            // Map entries with no matching child are ignored.
            if (map.has(value.getId()))
            {
                value.fromData(map.get(value.getId()));
            }
        }
    }

    @Override
    protected void onPreChange(BaseValue changed, int flag)
    {
        // The flag is not passed on. The observer learns only which value changed, once for each
        // change anywhere below this group.
        if (this.beobachter != null)
        {
            this.beobachter.vorher(changed);
        }
    }

    @Override
    protected void onPostChange(BaseValue changed, int flag)
    {
        if (this.beobachter != null)
        {
            this.beobachter.nachher(changed);
        }
    }

    public interface Beobachter
    {
        void vorher(BaseValue changed);

        void nachher(BaseValue changed);
    }
}
