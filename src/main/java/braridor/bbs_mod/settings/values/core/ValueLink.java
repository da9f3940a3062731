/*
 * Keeps one resource link as a setting value, written as its text form and read back through
 * Link.create, with an absent link written as empty text.
 */
package braridor.bbs_mod.settings.values.core;

import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.data.types.StringType;
import braridor.bbs_mod.resources.Link;
import braridor.bbs_mod.settings.values.base.BaseValueBasic;

/**
 * Verweis auf eine Ressource; gespeichert als Text, ohne Verweis als leerer Text.
 */
public class ValueLink extends BaseValueBasic<Link>
{
    public ValueLink(String id, Link value)
    {
        super(id, value);
    }

    @Override
    public BaseType toData()
    {
        return new StringType(this.value == null ? "" : this.value.toString());
    }

    @Override
    public void fromData(BaseType data)
    {
        if (data instanceof StringType string)
        {
            // Empty text reads back as no link, and data that is not text leaves the current value
            // unchanged.
            this.value = string.value.isEmpty() ? null : Link.create(string.value);
        }
    }
}
