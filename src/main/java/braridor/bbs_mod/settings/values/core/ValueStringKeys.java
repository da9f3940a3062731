/*
 * Holds an ordered set of text keys, written as a list of strings in set order and read back into
 * a fresh insertion-ordered set that replaces the old one.
 */
package braridor.bbs_mod.settings.values.core;

import java.util.LinkedHashSet;
import java.util.Set;

import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.data.types.ListType;
import braridor.bbs_mod.data.types.StringType;
import braridor.bbs_mod.settings.values.base.BaseValueBasic;

/**
 * Menge von Schluesseln; gespeichert als Liste von Texten.
 */
public class ValueStringKeys extends BaseValueBasic<Set<String>>
{
    public ValueStringKeys(String id)
    {
        super(id, new LinkedHashSet<>());
    }

    @Override
    public BaseType toData()
    {
        ListType list = new ListType();

        for (String key : this.value)
        {
            list.add(new StringType(key));
        }

        return list;
    }

    @Override
    public void fromData(BaseType data)
    {
        // Data that is not a list leaves the current keys unchanged.
        if (!BaseType.isList(data))
        {
            return;
        }

        ListType list = data.asList();
        Set<String> keys = new LinkedHashSet<>();

        for (int i = 0; i < list.size(); i++)
        {
            // Entries that are not strings are skipped, and a repeated key keeps only its first
            // position, so [a, b, a] reads back as a, b.
            if (list.get(i) instanceof StringType string)
            {
                keys.add(string.value);
            }
        }

        this.value = keys;
    }
}
