/*
 * Holds a text setting, written as a string entry and read back from one.
 */
package braridor.bbs_mod.settings.values.core;

import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.data.types.StringType;
import braridor.bbs_mod.settings.values.base.BaseValueBasic;

public class ValueString extends BaseValueBasic<String>
{
    public ValueString(String id, String value)
    {
        super(id, value);
    }

    @Override
    public BaseType toData()
    {
        return new StringType(this.value);
    }

    @Override
    public void fromData(BaseType data)
    {
        // Data of any other type leaves the current text unchanged.
        if (data instanceof StringType string)
        {
            this.value = string.value;
        }
    }
}
