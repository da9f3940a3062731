package braridor.bbs_mod.settings.values.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import braridor.bbs_mod.settings.values.base.BaseValue;

/**
 * Gruppe benannter Kindwerte; die Reihenfolge des Hinzufuegens bleibt erhalten.
 */
public class ValueGroup extends BaseValue
{
    protected final Map<String, BaseValue> children = new LinkedHashMap<>();

    public ValueGroup(String id)
    {
        super(id);
    }

    public void add(BaseValue value)
    {
        value.setParent(this);
        this.children.put(value.getId(), value);
    }

    public BaseValue get(String id)
    {
        return this.children.get(id);
    }

    public List<BaseValue> getAll()
    {
        return Collections.unmodifiableList(new ArrayList<>(this.children.values()));
    }
}
