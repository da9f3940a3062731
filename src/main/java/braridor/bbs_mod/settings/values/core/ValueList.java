package braridor.bbs_mod.settings.values.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.data.types.ListType;
import braridor.bbs_mod.settings.values.base.BaseValue;
import braridor.bbs_mod.settings.values.base.BaseValueGroup;

/**
 * Geordnete Liste gleichartiger Werte; die Kennung jedes Elements ist sein Index. Gespeichert als
 * Liste der Elemente.
 */
public abstract class ValueList<T extends BaseValue> extends BaseValueGroup
{
    protected final List<T> list = new ArrayList<>();

    public ValueList(String id)
    {
        super(id);
    }

    public List<T> getList()
    {
        return Collections.unmodifiableList(this.list);
    }

    /**
     * Haengt an (ohne Aenderungsmeldung; die Aufrufer klammern mit preNotify/postNotify).
     */
    public void add(T value)
    {
        value.setParent(this);
        this.list.add(value);
    }

    public void add(int index, T value)
    {
        value.setParent(this);
        this.list.add(index, value);
    }

    /**
     * Setzt Kennung (= Index) und Elternwert aller Elemente nach einem Umbau der Liste.
     */
    public void sync()
    {
        for (int i = 0; i < this.list.size(); i++)
        {
            T value = this.list.get(i);

            value.setId(String.valueOf(i));
            value.setParent(this);
        }
    }

    /**
     * Neues Element mit dieser Kennung, fuer das Lesen gespeicherter Daten.
     */
    protected abstract T create(String id);

    @Override
    public List<BaseValue> getAll()
    {
        return Collections.unmodifiableList(new ArrayList<>(this.list));
    }

    @Override
    public BaseValue get(String id)
    {
        for (T value : this.list)
        {
            if (value.getId().equals(id))
            {
                return value;
            }
        }

        return null;
    }

    @Override
    public BaseType toData()
    {
        ListType list = new ListType();

        for (T value : this.list)
        {
            BaseType data = value.toData();

            if (data != null)
            {
                list.add(data);
            }
        }

        return list;
    }

    /**
     * Baut die Liste aus den gespeicherten Elementen neu auf.
     */
    @Override
    public void fromData(BaseType data)
    {
        if (!BaseType.isList(data))
        {
            return;
        }

        ListType list = data.asList();

        this.list.clear();

        for (int i = 0; i < list.size(); i++)
        {
            T value = this.create(String.valueOf(i));

            value.fromData(list.get(i));
            this.add(value);
        }

        this.sync();
    }
}
