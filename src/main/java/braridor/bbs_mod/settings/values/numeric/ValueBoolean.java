/*
 * Holds a true/false setting, false by default, written as a byte of 1 or 0 and read from any
 * numeric data through boolValue.
 */
package braridor.bbs_mod.settings.values.numeric;

import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.data.types.ByteType;
import braridor.bbs_mod.data.types.NumericType;
import braridor.bbs_mod.settings.values.base.BaseValueBasic;

public class ValueBoolean extends BaseValueBasic<Boolean>
{
    public ValueBoolean(String id)
    {
        this(id, false);
    }

    public ValueBoolean(String id, boolean value)
    {
        super(id, value);
    }

    @Override
    public BaseType toData()
    {
        return new ByteType((byte) (this.value ? 1 : 0));
    }

    @Override
    public void fromData(BaseType data)
    {
        // Data that is not numeric leaves the current value unchanged.
        if (data instanceof NumericType number)
        {
            this.value = number.boolValue();
        }
    }
}
