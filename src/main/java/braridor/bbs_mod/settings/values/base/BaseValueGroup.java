package braridor.bbs_mod.settings.values.base;

import java.util.List;

import braridor.bbs_mod.utils.DataPath;

/**
 * Wert, der andere Werte enthaelt (benannte Gruppe oder Liste).
 */
public abstract class BaseValueGroup extends BaseValue
{
    public BaseValueGroup(String id)
    {
        super(id);
    }

    /**
     * Die direkten Kinder in ihrer Reihenfolge.
     */
    public abstract List<BaseValue> getAll();

    /**
     * Das direkte Kind mit dieser Kennung, oder {@code null}.
     */
    public abstract BaseValue get(String id);

    /**
     * Uebernimmt den Inhalt einer anderen Gruppe (ueber ihre gespeicherte Form), ohne
     * Aenderungsmeldung.
     */
    public void copy(BaseValueGroup group)
    {
        this.fromData(group.toData());
    }

    /**
     * Folgt dem Pfad durch die Kinder; ein leerer Pfad ergibt diese Gruppe, ein nicht
     * vorhandener {@code null}.
     */
    public BaseValue findRecursively(DataPath path)
    {
        BaseValue value = this;

        for (String id : path.strings)
        {
            if (!(value instanceof BaseValueGroup group))
            {
                return null;
            }

            value = group.get(id);

            if (value == null)
            {
                return null;
            }
        }

        return value;
    }
}
