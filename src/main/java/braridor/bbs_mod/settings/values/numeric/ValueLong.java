/*
 * Holds a long setting written as long data, spanning the full long range unless bounds are
 * passed.
 */
package braridor.bbs_mod.settings.values.numeric;

import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.data.types.LongType;
import braridor.bbs_mod.data.types.NumericType;
import braridor.bbs_mod.settings.values.base.BaseValueNumber;

public class ValueLong extends BaseValueNumber<Long>
{
    public ValueLong(String id, long value)
    {
        this(id, value, Long.MIN_VALUE, Long.MAX_VALUE);
    }

    public ValueLong(String id, long value, long min, long max)
    {
        super(id, value, min, max);
    }

    @Override
    public BaseType toData()
    {
        return new LongType(this.value);
    }

    /**
     * Turns any stored numeric type into a Long through longValue.
     */
    @Override
    protected Long fromNumber(NumericType number)
    {
        return number.longValue();
    }
}
